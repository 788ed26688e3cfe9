/*
 * Response type that adds a paged payload of T to what BaseRespEntity carries.
 */
package com.example.card_plugin.quzhu.api.resp;

public class BasePageRespEntity<T> extends BaseRespEntity {

    private PageEntity<T> data;

    public PageEntity<T> getData() {
        return data;
    }

    public void setData(PageEntity<T> data) {
        this.data = data;
    }
}
