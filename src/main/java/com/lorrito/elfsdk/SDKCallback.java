package com.lorrito.elfsdk;

import java.util.Map;

/**
 * Result listener. Success and failure use the same event, message and data shape.
 */
public interface SDKCallback {
    /**
     * 成功回调
     * @param event 结果码
     * @param message 结果信息
     * @param data 附加数据
     */
    void success(int event, String message, Map<String, Object> data);

    /**
     * 失败回调
     * @param event   结果码
     * @param message 结果信息
     * @param data 附加数据
     */
    void fail(int event, String message, Map<String, Object> data);
}
