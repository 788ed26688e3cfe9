/*
 * Turns an app ID into a numeric account ID and keeps that account's bearer token fresh. Loginxs
 * derives the ID and stores the credentials on the shared Conf for it. Logins then posts them to
 * the login endpoint only when the cached token is near the end of its lifetime, and writes the
 * new token, lifetime and fetch time back onto that Conf's author record.
 */
package com.lorrito.elfsdk.cache;

import com.lorrito.elfsdk.cache.lib.HttpClient;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.utils.CommFunc;
import com.lorrito.elfsdk.utils.JsonNet;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * 权限认证
 */
public class Auth {
    /**
     * 生成账号ID
     * @param accid AppID
     * @return 账号
     */
    public static long getSid(String accid) throws Exception {
        try {
            // The first three characters are dropped and the rest is read as hexadecimal, then the
            // constant is subtracted; for example "abc1000000" gives 0x1000000 = 16777216, minus
            // 11111111 = 5666105.
            String sub = accid.substring(3);
            return Long.parseLong(sub, 16) - 11111111;

        }catch (NumberFormatException e0){
            throw new Exception("appid格式错误");
        }
        catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }


    /**
     * 设置登录信息
     * @param appid AppID
     * @param appsecret 密钥
     * @throws Exception 异常信息
     */
    public static void Loginxs(String appid, String appsecret) throws Exception {

        //sid
        long sid = getSid(appid);

        //系统配置 +信息
        Conf conf = Conf.Instance(sid);
        conf.getAuthor().appid = appid;
        conf.getAuthor().appsecret = appsecret;

        //登录
        Logins(appid, appsecret, conf);
    }


    /**
     * 登录
     *
     * @param appid     应用ID
     * @param appsecret 应用密钥
     * @throws Exception 异常信息
     */
    private static void Logins(String appid, String appsecret, Conf conf) throws Exception {

        //检查用户信息，避免过期
        LocalDateTime nowDt = LocalDateTime.now();
        // Age of the cached token in whole minutes; abs keeps a backwards clock from producing a
        // negative age.
        long mins = Math.abs(Duration.between(conf.getAuthor().crdt, nowDt).toMinutes());
        // Refreshes 30 minutes early, using the default lifetime while the cached one is 0; e.g.
        // with a lifetime of 120 and an age of 95, 125 >= 120, so a new login is sent.
        if ((mins + 30 >= (conf.getAuthor().expires == 0 ? conf.getExpires() : conf.getAuthor().expires))
        ){

            //发送请求
            DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            Map<String, Object> params = new HashMap<>();
            params.put("appid", appid);
            params.put("appsecret", appsecret);
            params.put("nact", 1);
            params.put("vs", 1);

            Map<String, String> headers = new HashMap<>();
            headers.put("Timestamp", ZonedDateTime.now().format(fmt));

            APIRst rst = HttpClient.PostAsync("Apixa/TPartyV1/Loginx", JsonNet.Serialize(params), headers);
            if (rst.code != 1) throw new Exception(rst.msg);
            
            // The response data must be a map holding user.access.token; if any level is missing,
            // an exception is thrown before the old token is overwritten.
            Object user = Optional.ofNullable(((Map<?, ?>) rst.data).get("user"))
                    .orElseThrow(() -> new Exception("user is null"));
            
            Object access = Optional.ofNullable(((Map<?, ?>) user).get("access"))
                    .orElseThrow(() -> new Exception("access is null"));

            //缓存用户信息
            conf.getAuthor().token = Objects.requireNonNull(((Map<?, ?>) access).get("token")).toString();
            conf.getAuthor().expires = CommFunc.convertToInt(((Map<?, ?>) access).get("expires"));
            conf.getAuthor().crdt = nowDt;
        }
    }
}
