/*
 * Builds the nested request map for a command on a room's lock. The constructor looks up the
 * configuration for the given sid and keeps the room record. getParamars checks the room and its
 * lock record, then gathers keys, the lock address and the model protocol from the cache DTOs. It
 * then adds the maps from getCommand and getLocation, and returns all three under "parmars", "cmd"
 * and "location".
 */
package com.lorrito.elfsdk.cache.work;

import com.lorrito.elfsdk.cache.Conf;
import com.lorrito.elfsdk.cache.netc.Sys_modelDto;
import com.lorrito.elfsdk.cache.netc.V2_gw_ep_mdDto;
import com.lorrito.elfsdk.cache.netc.V2_irbDto;
import com.lorrito.elfsdk.cache.netc.V2_itkpceDto;
import com.lorrito.elfsdk.model.table.Sys_model;
import com.lorrito.elfsdk.model.table.Syscont;
import com.lorrito.elfsdk.model.table.V2_gw_ep_md;
import com.lorrito.elfsdk.model.table.V2_irb;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DcUserDto {

    private final Conf conf;
    private final V2_irb irbClass;

    public DcUserDto(long sid, V2_irb irb) {
        this.conf=Conf.Instance(sid);
        this.irbClass=irb;
    }

    public Map<String, Object> getParamars(int exid, String func, int tdfs) throws Exception {
        Syscont conf= this.conf.getConf();
        V2_itkpceDto itkpceDto=new V2_itkpceDto(conf.sid);
        V2_gw_ep_mdDto gwEpMdDto=new V2_gw_ep_mdDto(conf.sid);
        Sys_modelDto sysModelDto=new Sys_modelDto(conf.sid);

        // Only records with choice 6 are accepted; any other value throws before any lookup.
        if(irbClass.choice!=6) throw new Exception(String.format("rm_id:%s 非房间信息", irbClass.irb_id));
        V2_gw_ep_md gwEpMd=gwEpMdDto.getV2_gw_ep_mdac(irbClass.irb_id);
        // A missing lock record, or one with md_id of zero or below, rejects the room before any
        // map is built.
        if(gwEpMd==null || gwEpMd.md_id<=0) throw new Exception(String.format("rm_id:%s 未有锁信息", irbClass.irb_id));
        // The model is found by the text before the first hyphen of mdxh, so "A1-2-X" gives "A1";
        // an mdxh with no hyphen is used whole.
        Sys_model sysModel=sysModelDto.getSys_model(gwEpMd.mdxh.split("-")[0]);

        Map<String, Object> datas=new HashMap<String, Object>();
        Map<String, Object> Params=new HashMap<String, Object>();
        Params.put("jxsid", String.valueOf(conf.pid));
        // jdkpce comes from the key record for the system sid and inkp from the one for the room
        // id; both lookups pass 0 as the second argument.
        Params.put("jdkpce", itkpceDto.getV2_itkpce(conf.sid,0).kpce);
        Params.put("attrib", irbClass.attrib);
        Params.put("inkp", itkpceDto.getV2_itkpce(irbClass.irb_id, 0).kpce);
        Params.put("mdaddr", gwEpMd.mdaddr);
        Params.put("mdxh", gwEpMd.mdxh);
        Params.put("protocol", sysModel.protocol);
        Params.put("tdfs", tdfs);

        // getCommand throws for an unknown func, so the whole call fails instead of returning a
        // partial map.
        Map<String, Object> cmd=getCommand(exid, func, gwEpMd.md_id, irbClass.irb_id);
        Map<String, Object> location=getLocation(irbClass);

        datas.put("parmars", Params);
        datas.put("cmd", cmd);
        datas.put("location", location);
        return datas;
    }

    private Map<String, Object> getCommand(int exid, String func, long md_id, long irb_id) throws Exception {
        long fun_id;
        Map<String, Object> datas=new HashMap<String, Object>();
        // func must be exactly one of the three names below; any other text throws.
        if(func.equals("kprm")){
            fun_id=172882917041641224L;
        }else if(func.equals("kpgm")){
            fun_id=172882917041641225L;
        }else if(func.equals("offline")){
            fun_id=179105087258367756L;
        }else{
            throw new Exception("func is null");
        }
        // The ids are sent as strings, while exid and exact stay numeric.
        datas.put("log_id", "0");
        datas.put("md_id", String.valueOf(md_id));
        datas.put("fun_id", String.valueOf(fun_id));
        datas.put("exid", exid);
        datas.put("exact", 0);
        datas.put("tag_id", String.valueOf(irb_id));
        return datas;
    }

    private Map<String, Object> getLocation(V2_irb irb) throws Exception {
        Map<String, Object> datas=new HashMap<String, Object>();
        Syscont conf= this.conf.getConf();
        V2_irbDto irbDto=new V2_irbDto(conf.sid);
        // The building record is found by the room's pid, and its name and code are sent as bne
        // and bce.
        V2_irb buildClass=irbDto.getBuildClass(irb.pid);
        datas.put("bne", buildClass.name);
        datas.put("bce", buildClass.code);
        datas.put("rne", irb.name);
        datas.put("rbk", irb.block);
        datas.put("cne", "an0");
        // cdt is the current time in milliseconds since the epoch, taken when the map is built.
        datas.put("cdt", new Date().getTime());
        return datas;
    }

}
