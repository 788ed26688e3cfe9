/*
 * App credentials plus a token, whose creation time and expiry start at fixed defaults.
 */
package com.lorrito.elfsdk.model;

import java.time.LocalDateTime;

public class APIToken {
    public LocalDateTime crdt= LocalDateTime.of(2000, 1, 1, 0, 0, 0);
    public int expires= 0;
    public String appid;
    public String appsecret;
    public String token;
}
