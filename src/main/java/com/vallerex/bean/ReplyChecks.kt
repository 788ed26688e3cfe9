package com.vallerex.bean

/*
 * What the decode server's error text means: these three are passing conditions, after which a
 * read is tried again instead of failing.
 */

fun isTokenExpired(msg: String?): Boolean = msg?.contains("token已过期") == true

fun isBusy(msg: String?): Boolean = msg?.contains("服务器繁忙") == true

fun isOutTime(msg: String?): Boolean = msg?.contains("超时") == true
