/*
 * Model record exposed to Gson, with mdxh, mdce, pjs and protocol strings, a tdfs integer and
 * three boolean flags; DcUserDto reads its protocol.
 */
package com.lorrito.elfsdk.model.table;

import com.google.gson.annotations.Expose;

public class Sys_model {
    @Expose
    public String mdxh;
    @Expose
    public String mdce;
    @Expose
    public String pjs;
    @Expose
    public String protocol;
    @Expose
    public int tdfs;
    @Expose
    public boolean isface;
    @Expose
    public boolean iszw;
    @Expose
    public boolean ispwd;
}
