/*
 * API result exposed to Gson, holding a status code, a payload and a message.
 */
package com.lorrito.elfsdk.model;

import com.google.gson.annotations.Expose;

public class APIRst {
    @Expose
    public int code;
    @Expose
    public Object data;
    @Expose
    public String msg;
}
