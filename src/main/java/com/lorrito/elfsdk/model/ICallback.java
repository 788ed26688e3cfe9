/*
 * Receives a result map on success, or a flag and a message on failure.
 */
package com.lorrito.elfsdk.model;

import java.util.Map;

public interface ICallback {
    /**
     * 成功回调
     */
    void onSuccess(Map<String,Object> rst);
    /**
     * 失败回调
     */
    void onFailure(int flag,String msg);
}
