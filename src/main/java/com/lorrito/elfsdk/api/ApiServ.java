/*
 * Builds endpoint strings by formatting each fixed path after the shared host prefix.
 */
package com.lorrito.elfsdk.api;

/**
 * 常用API地址
 */
public class ApiServ {
    private static final String host = "";
    public static String loginx = String.format("%s/SS", host);
    public static String conf = String.format("%s/appxa/Basic/GetSyscont", host);
}
