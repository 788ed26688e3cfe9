/*
 * Asks the lock server for an offline door password for a room. It loads the room's record and
 * refuses rooms whose lock model lacks password support. It then builds the offline command's
 * parameters with the single-use or expiry fields and posts them. The password comes from the
 * reply's data map, and every failure is thrown as an Exception with a message.
 */
package com.lorrito.elfsdk.offline;

import com.lorrito.elfsdk.cache.Conf;
import com.lorrito.elfsdk.cache.lib.HttpClient;
import com.lorrito.elfsdk.cache.netc.Sys_modelDto;
import com.lorrito.elfsdk.cache.netc.V2_gw_ep_mdDto;
import com.lorrito.elfsdk.cache.netc.V2_irbDto;
import com.lorrito.elfsdk.cache.work.DcUserDto;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.model.table.Sys_model;
import com.lorrito.elfsdk.model.table.V2_gw_ep_md;
import com.lorrito.elfsdk.model.table.V2_irb;
import com.lorrito.elfsdk.utils.CommFunc;
import com.lorrito.elfsdk.utils.JsonNet;

import java.util.Map;

/**
 * 离线密码：the lock server makes a door password for the room's lock, with the room's "offline"
 * command.
 */
public class DoOfflineManager {
    private final long sid;

    public DoOfflineManager(long sid) {
        this.sid = sid;
    }

    /** 单次密码：valid for one opening. */
    public String makeOffline(String rm_id) throws Exception {
        return makeOffline(rm_id, "");
    }

    /** 时效密码：valid until unValid (yyyy-MM-dd HH:mm:ss); blank gives a single-use password. */
    public String makeOffline(String rm_id, String unValid) throws Exception {
        // Long.parseLong throws NumberFormatException for a non-numeric rm_id.
        V2_irb irb = new V2_irbDto(sid).getV2_irb(Long.parseLong(rm_id));
        if (irb == null || irb.irb_id <= 0) {
            throw new Exception(String.format("rm_id:%s 获取数据失败", rm_id));
        }
        // With no lock record, the password-support check is skipped.
        V2_gw_ep_md lock = new V2_gw_ep_mdDto(sid).getV2_gw_ep_mdac(irb.irb_id);
        if (lock != null) {
            // The model key is the lock's mdxh before its first dash, so "A1-02" gives "A1". An
            // unknown model is also let through.
            Sys_model model = new Sys_modelDto(sid).getSys_model(lock.mdxh.split("-")[0]);
            if (model != null && !model.ispwd) throw new Exception(String.format("rm_id:%s 门锁不支持密码", rm_id));
        }
        boolean once = CommFunc.isEmpty(unValid);
        Map<String, Object> param = new DcUserDto(sid, irb).getParamars(1, "offline", 1);
        param.put("unValid", once ? "" : unValid);
        param.put("once", once);

        Conf cf = Conf.Instance(sid);
        APIRst rst = HttpClient.PostAsync("appxa/Work/ReqMakeOffline", JsonNet.Serialize(param), cf.getHttpRequestHeaders());
        // Any result code other than 1 fails with the server's own message.
        if (rst.code != 1) throw new Exception(rst.msg);
        Object pwd = rst.data == null ? null : ((Map<?, ?>) rst.data).get("pwd");
        if (pwd == null) throw new Exception("pwd is null");
        return pwd.toString();
    }
}
