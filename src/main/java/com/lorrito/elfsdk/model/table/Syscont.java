/*
 * System configuration record; DcUserDto sends pid as jxsid and uses sid to build its cache
 * lookups.
 */
package com.lorrito.elfsdk.model.table;

import com.google.gson.annotations.Expose;

import java.util.Map;

public class Syscont {
    @Expose
    public long sid;// 系统企业ID
    @Expose
    public String name;
    @Expose
    public String code;
    @Expose
    public long pid;// 上级企业ID
    @Expose
    public int attrib;
    @Expose
    public Map<String, Integer> vers;
    @Expose
    public Map<String, Object> jsonp;
}
