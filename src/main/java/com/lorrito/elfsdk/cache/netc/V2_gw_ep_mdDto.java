/*
 * Finds the V2_gw_ep_md row for an irb_id whose pe_id equals one fixed value. After the same
 * version-driven clear as the other caches, it scans every cached row. On a miss it posts the
 * irb_id to the server, caches each returned row under its md_id and returns the matching one.
 */
package com.lorrito.elfsdk.cache.netc;

import com.lorrito.elfsdk.cache.Conf;
import com.lorrito.elfsdk.cache.lib.CacheNet;
import com.lorrito.elfsdk.cache.lib.HttpClient;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.model.table.V2_gw_ep_md;
import com.lorrito.elfsdk.model.table.exts.DataVers;
import com.lorrito.elfsdk.utils.JsonNet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * V2_gw_ep_md缓存
 */
public class V2_gw_ep_mdDto {
    private final static String name = "v2_gw_ep_md";
    private final Conf conf;

    public V2_gw_ep_mdDto(long sid) {
        this.conf = Conf.Instance(sid);
    }

    public V2_gw_ep_md getV2_gw_ep_mdac(long irbId) throws Exception {
        CacheNet cache = this.conf.getCacheNet();
        DataVers vers = this.conf.getVerGmd();
        if (vers.isup) {
            cache.Clear(V2_gw_ep_mdDto.name);
            this.conf.setVerGmd(vers.newVer);
        }

        // A full scan is needed because entries are keyed by md_id rather than irb_id.
        for (String jsonStr : cache.Search(V2_gw_ep_mdDto.name)) {
            V2_gw_ep_md temp = JsonNet.Deserialize(jsonStr, V2_gw_ep_md.class);
            if (temp.irb_id == irbId && temp.pe_id == 43912852989285613L)
                return temp;
        }

        Map<String, String> kv = new HashMap<>();
        kv.put("irb_id", String.valueOf(irbId));
        APIRst rst = HttpClient.PostAsync("appxa/Basic/GetV2_gw_ep_mdAsIrb_id", JsonNet.Serialize(kv), this.conf.getHttpRequestHeaders());
        if (rst.code != 1)
            throw new Exception(rst.msg);

        // Stays null when no returned row matches; if several match, the last one wins.
        V2_gw_ep_md real = null;
        @SuppressWarnings("unchecked")
        List<Object> objs = (List<Object>) rst.data;
        for (Object obj : objs) {
            V2_gw_ep_md temp = JsonNet.Deserialize(JsonNet.Serialize(obj), V2_gw_ep_md.class);
            // Every returned row is cached, matching or not, so the scan above can find it without
            // another request.
            cache.Update(V2_gw_ep_mdDto.name, String.valueOf(temp.md_id), JsonNet.Serialize(temp));
            if (temp.irb_id == irbId && temp.pe_id == 43912852989285613L)
                real = temp;
        }

        return real;
    }
}
