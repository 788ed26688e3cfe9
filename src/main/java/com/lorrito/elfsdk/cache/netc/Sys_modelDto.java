/*
 * Fetches one Sys_model by its mdce code, cache first. When Conf reports a newer model data
 * version, the sys_model bucket is cleared and the new version recorded. Then the cache is
 * searched, and only on a miss is the server asked, with a found model stored back under its own
 * mdce.
 */
package com.lorrito.elfsdk.cache.netc;

import com.lorrito.elfsdk.cache.Conf;
import com.lorrito.elfsdk.cache.lib.CacheNet;
import com.lorrito.elfsdk.cache.lib.HttpClient;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.model.table.Sys_model;
import com.lorrito.elfsdk.model.table.exts.DataVers;
import com.lorrito.elfsdk.utils.CommFunc;
import com.lorrito.elfsdk.utils.JsonNet;

import java.util.HashMap;
import java.util.Map;

/**
 * Sys_model缓存
 */
public class Sys_modelDto {
    private final static String name = "sys_model";
    private final Conf conf;

    public Sys_modelDto(long sid) {
        this.conf = Conf.Instance(sid);
    }

    public Sys_model getSys_model(String mdce) throws Exception {
        CacheNet cache = this.conf.getCacheNet();
        DataVers vers = this.conf.getVerMde();
        // Clearing before the search keeps entries of an older version from being returned, and
        // storing newVer stops the next call from clearing again.
        if (vers.isup) {
            cache.Clear(Sys_modelDto.name);
            this.conf.setVerMde(vers.newVer);
        }

        String jsonStr = cache.Search(Sys_modelDto.name, mdce);
        if (!CommFunc.isEmpty(jsonStr))
            return JsonNet.Deserialize(jsonStr, Sys_model.class);

        Map<String, String> kv = new HashMap<>();
        kv.put("mdce", mdce);
        APIRst rst = HttpClient.PostAsync("appxa/Basic/GetSys_model", JsonNet.Serialize(kv), this.conf.getHttpRequestHeaders());
        if (rst.code != 1)
            throw new Exception(rst.msg);

        Sys_model obj = JsonNet.Deserialize(JsonNet.Serialize(rst.data), Sys_model.class);
        // An empty mdce means no model was found, so nothing is cached and a later call asks the
        // server again.
        if (CommFunc.isEmpty(obj.mdce))
            return null;

        cache.Update(Sys_modelDto.name, obj.mdce, JsonNet.Serialize(obj));
        return obj;
    }
}
