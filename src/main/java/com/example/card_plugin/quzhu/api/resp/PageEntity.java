package com.example.card_plugin.quzhu.api.resp;

/**
 * One page of a paged list.
 */
public class PageEntity<T> {
}
