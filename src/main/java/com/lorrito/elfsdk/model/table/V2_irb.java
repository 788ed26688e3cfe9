package com.lorrito.elfsdk.model.table;

import com.google.gson.annotations.Expose;

/**
 * Only rows with choice 6 can build lock parameters. pid selects the parent node for location, and
 * attrib, name and block are copied into the request as stored.
 */
public class V2_irb {
    /** 分系统ID */
    @Expose
    public long irb_id;
    /** 类节点ID：1/2/3/4/5 园区/楼宇/层/房间/其他 */
    @Expose
    public long pid;
    /** 业务节点ID */
    @Expose
    public long ep_id;
    /** 锁标签表ID */
    @Expose
    public long tag_id;
    /** 分系统代码 */
    @Expose
    public String code;
    /** 分系统名称 */
    @Expose
    public String name;
    /** 分系统类型，6 为房间 */
    @Expose
    public int choice;
    /** 业主端显示 0/1 隐藏/显示 */
    @Expose
    public int dash;
    /** 分区ID */
    @Expose
    public long rbspc_id;
    /** 位0x10:是管理锁 位0x08 全管理箱 位0x04:全取锁 位0x02：全取箱 LOWORD：租约天数 */
    @Expose
    public int attrib;
    /** 管理锁 */
    @Expose
    public int mdac;
    /** 管理箱 */
    @Expose
    public int mdab;
    /** 取锁 */
    @Expose
    public int mdcc;
    /** 取箱 */
    @Expose
    public int mdad;
    /** 物业编码 LPU-物业编码 HOU-房间编码 */
    @Expose
    public String block;
    /** 数据扩展 */
    @Expose
    public String extjs;
}
