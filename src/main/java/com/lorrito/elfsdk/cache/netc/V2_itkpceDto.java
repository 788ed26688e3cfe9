/*
 * Looks up V2_itkpce entries, cached in the v2_itkpce bucket under their kpce, either by kpce or
 * by the cid and exid pair. Unlike the other caches it checks no data version, so a cached entry
 * is returned for as long as the cache holds it. Both lookups try the cache first, ask the server
 * on a miss, and throw when the server fails or returns no kpce.
 */
package com.lorrito.elfsdk.cache.netc;

import com.lorrito.elfsdk.cache.Conf;
import com.lorrito.elfsdk.cache.lib.CacheNet;
import com.lorrito.elfsdk.cache.lib.HttpClient;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.model.table.V2_itkpce;
import com.lorrito.elfsdk.utils.CommFunc;
import com.lorrito.elfsdk.utils.JsonNet;

import java.util.HashMap;
import java.util.Map;

/**
 * V2_itkpce缓存
 */
public class V2_itkpceDto {
    private final static String name = "v2_itkpce";
    private final Conf conf;

    public V2_itkpceDto(long sid) {
        this.conf = Conf.Instance(sid);
    }

    public V2_itkpce getV2_itkpce(String kpce) throws Exception {
        CacheNet cache = this.conf.getCacheNet();

        String jsonStr = cache.Search(V2_itkpceDto.name, kpce);
        if (!CommFunc.isEmpty(jsonStr))
            return JsonNet.Deserialize(jsonStr, V2_itkpce.class);

        Map<String, String> kv = new HashMap<>();
        kv.put("kpce", kpce);
        APIRst rst = HttpClient.PostAsync("appxa/Basic/GetV2_itkpce", JsonNet.Serialize(kv), this.conf.getHttpRequestHeaders());
        if (rst.code != 1)
            throw new Exception(rst.msg);

        V2_itkpce obj = JsonNet.Deserialize(JsonNet.Serialize(rst.data), V2_itkpce.class);
        // A missing or empty kpce throws rather than returning null, so callers can use the
        // returned kpce directly.
        if (obj == null || CommFunc.isEmpty(obj.kpce)) {
            throw new Exception(String.format("[cache]kpce:%s 获取参数失败", kpce));
        }

        cache.Update(V2_itkpceDto.name, obj.kpce, JsonNet.Serialize(obj));
        return obj;
    }

    public V2_itkpce getV2_itkpce(long cid, int exid) throws Exception {
        CacheNet cache = this.conf.getCacheNet();
        // Scans every cached entry because the bucket is keyed by kpce, not by cid.
        for (String jsonStr : cache.Search(V2_itkpceDto.name)) {
            V2_itkpce temp = JsonNet.Deserialize(jsonStr, V2_itkpce.class);
            if (temp.cid == cid && temp.exid == exid)
                return temp;
        }

        // cid is sent as a string and exid as a number, which is why this map holds Object values.
        Map<String, Object> kv = new HashMap<>();
        kv.put("cid", String.valueOf(cid));
        kv.put("exid", exid);
        APIRst rst = HttpClient.PostAsync("appxa/Basic/GetV2_itkpceAsCid", JsonNet.Serialize(kv), this.conf.getHttpRequestHeaders());
        if (rst.code != 1)
            throw new Exception(rst.msg);

        V2_itkpce obj = JsonNet.Deserialize(JsonNet.Serialize(rst.data), V2_itkpce.class);
        if (obj == null || CommFunc.isEmpty(obj.kpce))
            throw new Exception(String.format("[cache]id:%s-%s 获取kpce参数失败", cid, exid));

        cache.Update(V2_itkpceDto.name, obj.kpce, JsonNet.Serialize(obj));
        return obj;
    }
}
