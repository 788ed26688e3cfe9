package com.example.card_plugin.quzhu;

public class Config {
    /**
     * No trailing slash, so appended paths should begin with one.
     */
    public static final String BASE_URL = "https://api.qu-zhu.com";
}
