package com.lorrito.elfsdk.model.table;

import com.google.gson.annotations.Expose;

/**
 * A md_id of zero or less is read as no lock. mdaddr and the full mdxh go into the request
 * unchanged.
 */
public class V2_gw_ep_md {

    /** 主键 */
    @Expose
    public long md_id;
    /** 楼宇/房间/车位 表主键 */
    @Expose
    public long pe_id;
    /** 安装位置 关系到控制器寻址 */
    @Expose
    public String mdaddr;
    /** 型号（固定格式） [锁型号]-[通道号]-锁厂家 */
    @Expose
    public String mdxh;
    /** 设备英文码前缀 */
    @Expose
    public String mdcode;
    /** 房间ID */
    @Expose
    public long irb_id;
    /** 高位0x08:分锁|分箱 位0x10:总锁|总箱 位0x18:全入口|全柜体 */
    @Expose
    public int attrib;
}
