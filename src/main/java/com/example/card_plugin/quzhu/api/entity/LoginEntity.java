package com.example.card_plugin.quzhu.api.entity;

/**
 * The access token and its lifetime in seconds.
 */
public class LoginEntity {
    private String token;
    private Integer expiresTime;

    public String getToken() {
        return token;
    }

    public Integer getExpiresTime() {
        return expiresTime;
    }
}
