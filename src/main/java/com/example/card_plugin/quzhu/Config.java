package com.example.card_plugin.quzhu;

public class Config {
    /**
     * The server RetrofitWrapper talks to; no trailing slash, so appended paths should begin with
     * one. Set it before the first request to use another server.
     */
    public static String BASE_URL = "https://api.qu-zhu.com";
}
