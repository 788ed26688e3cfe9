/*
 * Caches V2_irb entries under the v2_irb bucket keyed by irb_id and walks their tree, which is
 * linked through pid. getV2_irbList reads the whole bucket, or reloads it from the server and
 * records the new version when the irb version is flagged as updated. getV2_irb runs that refresh
 * first, then tries the cache, then a request for that id. The other methods climb parents through
 * getV2_irb, read the pub section of an entry's extjs JSON, and fetch kpce values through
 * V2_itkpceDto.
 */
package com.lorrito.elfsdk.cache.netc;

import com.lorrito.elfsdk.cache.Conf;
import com.lorrito.elfsdk.cache.lib.CacheNet;
import com.lorrito.elfsdk.cache.lib.HttpClient;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.model.table.V2_irb;
import com.lorrito.elfsdk.model.table.V2_itkpce;
import com.lorrito.elfsdk.model.table.exts.DataVers;
import com.lorrito.elfsdk.utils.CommFunc;
import com.lorrito.elfsdk.utils.JsonNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * V2_irb缓存
 */
public class V2_irbDto {
    private final static String name = "v2_irb";

    private final Conf conf;

    public V2_irbDto(long sid) {
        this.conf = Conf.Instance(sid);
    }

    public List<V2_irb> getV2_irbList() throws Exception {
        CacheNet cache = this.conf.getCacheNet();
        DataVers vers = this.conf.getVerIrb();

        List<V2_irb> list = new ArrayList<>();
        // Without an update the list comes only from the cache, so entries added one by one
        // through getV2_irb appear here too.
        if (!vers.isup) {
            for (String jsonStr : cache.Search(V2_irbDto.name))
                list.add(JsonNet.Deserialize(jsonStr, V2_irb.class));
        } else {
            // The bucket is emptied before reloading so entries the server no longer returns are
            // dropped.
            cache.Clear(V2_irbDto.name);

            Map<String, String> kv = new HashMap<>();
            kv.put("sid", String.valueOf(this.conf.getSid()));
            APIRst rst = HttpClient.PostAsync("appxa/Basic/GetV2_irbList", JsonNet.Serialize(kv), this.conf.getHttpRequestHeaders());
            if (rst.code != 1)
                throw new Exception(rst.msg);

            @SuppressWarnings("unchecked")
            List<Object> objs = (List<Object>) rst.data;
            for (Object obj : objs) {
                V2_irb temp = JsonNet.Deserialize(JsonNet.Serialize(obj), V2_irb.class);
                cache.Update(V2_irbDto.name, String.valueOf(temp.irb_id), JsonNet.Serialize(temp));
                list.add(temp);
            }

            // Recorded only after the reload succeeds; a failed request throws above and skips
            // this.
            this.conf.setVerIrb(vers.newVer);
        }

        return list;
    }

    public V2_irb getV2_irb(long irbId) throws Exception {
        CacheNet cache = this.conf.getCacheNet();

        DataVers vers = this.conf.getVerIrb();
        // Refreshing through getV2_irbList first makes the single lookup below read the reloaded
        // bucket.
        if (vers.isup)
            this.getV2_irbList();

        V2_irb real = JsonNet.Deserialize(cache.Search(V2_irbDto.name, String.valueOf(irbId)), V2_irb.class);
        // A missing entry or a non-positive irb_id counts as a miss.
        if (real != null && real.irb_id > 0)
            return real;

        Map<String, String> kv = new HashMap<>();
        kv.put("irb_id", String.valueOf(irbId));
        APIRst rst = HttpClient.PostAsync("appxa/Basic/GetV2_irbListAsId", JsonNet.Serialize(kv), this.conf.getHttpRequestHeaders());
        if (rst.code != 1)
            throw new Exception(rst.msg);

        @SuppressWarnings("unchecked")
        List<Object> objs = (List<Object>) rst.data;
        for (Object obj : objs) {
            V2_irb temp = JsonNet.Deserialize(JsonNet.Serialize(obj), V2_irb.class);
            cache.Update(V2_irbDto.name, String.valueOf(temp.irb_id), JsonNet.Serialize(temp));
            // All returned rows are cached; real stays null when none carries the requested id.
            if (temp.irb_id == irbId) {
                real = temp;
            }
        }
        return real;
    }

    public V2_irb getBuildClass(long irbId) throws Exception {
        // Starts the parent walk at depth 0, returning the nearest entry with choice 4 or null.
        return this.getBuildInformation(irbId, 0);
    }

    public List<String> getPubs(V2_irb irb) throws Exception {
        ArrayList<String> ces = new ArrayList<>();
        if (CommFunc.isEmpty(irb.extjs))
            return ces;

        // extjs must hold a JSON object whose pub member maps names to objects with a ce field;
        // each ce present is collected in the map's iteration order.
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) JsonNet.Deserialize(irb.extjs, Object.class);

        @SuppressWarnings("unchecked")
        Map<String, Object> pub = (Map<String, Object>) map.get("pub");
        if (pub == null)
            return ces;

        for (Object ins : pub.values()) {
            @SuppressWarnings("unchecked")
            Map<String, String> objMap = (Map<String, String>) ins;
            Object obj = objMap.get("ce");
            if (obj != null)
                ces.add(obj.toString());
        }
        return ces;
    }

    public String getTKpub(V2_irb irb) throws Exception {
        // Returns an empty string when there is no choice-4 ancestor.
        V2_irb build = this.getBuildClass(irb.irb_id);
        if (null == build || build.irb_id <= 0)
            return "";

        V2_itkpceDto itkpceDto = new V2_itkpceDto(this.conf.getSid());

        // Only the presence of a child with choice 9 under that ancestor is checked; its fields
        // are not used.
        Optional<V2_irb> irbOpt = getV2_irbList().stream()
                .filter(x -> x.pid == build.irb_id && x.choice == 9)
                .findFirst();
        if(irbOpt.isEmpty())
            return "";

        // block is a numeric string used as exid. For example, block "3" looks up the kpce for cid
        // build.irb_id and exid 3, and returns its first six characters.
        int block = Integer.parseInt(irb.block);
        V2_itkpce kpce = itkpceDto.getV2_itkpce(build.irb_id, block);
        return kpce.kpce.substring(0, 6);
    }

    public String getKpceAsSuite(long irbId) throws Exception {
        V2_itkpceDto itkpceDto = new V2_itkpceDto(this.conf.getSid());
        V2_irb current = this.getV2_irb(irbId);
        V2_irb parent = this.getV2_irb(current.pid);
        // Only a parent with a positive irb_id, choice 6 and attrib 20 yields a kpce, looked up
        // with exid 0. current must exist, or current.pid fails.
        if (parent != null && parent.irb_id > 0 && parent.choice == 6 && parent.attrib == 20) {
            V2_itkpce sitkpce = itkpceDto.getV2_itkpce(parent.irb_id, 0);
            return sitkpce.kpce;
        }
        return "";
    }

    /**
     * Walks up the parent chain (at most 5 levels) to the entry whose choice is 4.
     */
    private V2_irb getBuildInformation(long irbId, int ix) throws Exception {
        V2_irb irb = this.getV2_irb(irbId);
        if (irb == null || irb.irb_id <= 0)
            return null;

        if (irb.choice == 4)
            return irb;

        // Example: with ix starting at 0, entries at depths 0 to 5 are examined. A sixth entry
        // without choice 4 raises instead of recursing.
        if (ix >= 5)
            throw new Exception("deep " + "getBuildInformation" + " is error");

        return this.getBuildInformation(irb.pid, ++ix);
    }
}
