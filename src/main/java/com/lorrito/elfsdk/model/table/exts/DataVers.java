/*
 * Version info exposed to Gson: a new version number and an isup flag.
 */
package com.lorrito.elfsdk.model.table.exts;

import com.google.gson.annotations.Expose;

public class DataVers {

    /** 更新版本 */
    @Expose
    public int newVer;
    @Expose
    public boolean isup;

}
