/*
 * A server reply whose data is one object of type T, besides the base code and message.
 */
package com.example.card_plugin.quzhu.api.resp;

public class BaseObjRespEntity<T> extends BaseRespEntity {
    private T data;

    public T getData() {
        return data;
    }
}
