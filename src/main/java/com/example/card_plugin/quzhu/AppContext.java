/*
 * Keeps session state in static fields: a token with its expiry in epoch milliseconds, a card
 * password entity and an app key and secret.
 */
package com.example.card_plugin.quzhu;

import android.app.Application;

import com.example.card_plugin.quzhu.api.entity.CardPasswordEntity;

public class AppContext extends Application {

    public static String token;
    public static CardPasswordEntity cardPasswordEntity;
    public static String appKey;
    public static String appSecret;
    public static long tokenExpireTime; // token过期时间戳

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * 检查token是否过期
     * @return true-已过期，false-未过期
     */
    public static boolean isTokenExpired() {
        // A missing token or an unset expiry of zero counts as expired, and from the expiry
        // instant onward, because of >=, so does the token.
        if (token == null || tokenExpireTime == 0) {
            return true;
        }
        return System.currentTimeMillis() >= tokenExpireTime;
    }
}
