/*
 * A server reply whose data is a list of T, besides the base code and message.
 */
package com.example.card_plugin.quzhu.api.resp;

import java.util.List;

public class BaseListRespEntity<T> extends BaseRespEntity {
    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
