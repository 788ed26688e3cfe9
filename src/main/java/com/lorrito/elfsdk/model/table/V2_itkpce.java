/*
 * Key record exposed to Gson; DcUserDto sends its kpce as jdkpce and inkp, next to cid, exid and a
 * change flag.
 */
package com.lorrito.elfsdk.model.table;

import com.google.gson.annotations.Expose;

public class V2_itkpce {

    /** 分系统ID */
    @Expose
    public long cid;
    /** kpce:     密码秘钥 */
    @Expose
    public String kpce;
    /** 终端类型 */
    @Expose
    public int exid;
    /** 1：用户为了安全改密码了；0：未改 */
    @Expose
    public int attrib;
}
