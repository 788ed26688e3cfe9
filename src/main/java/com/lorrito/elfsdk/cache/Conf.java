/*
 * Keeps one configuration object per account ID, holding the credentials and token, the server's
 * system configuration and a locally cached copy. Each data type in that copy has a version
 * recording what the device already has. The remote configuration is fetched once with fresh auth
 * headers, and the local copy is read from the file cache or seeded into it. The version getters
 * compare the two so callers can decide whether to update and then record the new version.
 */
package com.lorrito.elfsdk.cache;

import com.lorrito.elfsdk.cache.lib.CacheNet;
import com.lorrito.elfsdk.cache.lib.HttpClient;
import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.model.APIToken;
import com.lorrito.elfsdk.model.table.Syscont;
import com.lorrito.elfsdk.model.table.exts.DataVers;
import com.lorrito.elfsdk.utils.CommFunc;
import com.lorrito.elfsdk.utils.JsonNet;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 系统配置
 */
public class Conf {

    /**
     * 缓存Key
     */
    private static final String name = "syscont";

    /**
     * 默认Token过期分钟数
     */
    private static final int expires = 90*24;

    /**
     * 全局实例
     */
    private static final ConcurrentHashMap<String, Conf> Inconfs = new ConcurrentHashMap<String, Conf>();

    /**
     * 获取系统配置
     *
     * @return 配置实例
     */
    public static synchronized Conf Instance(long sid) {
        // synchronized makes the lookup and insert atomic, so concurrent first requests for an ID
        // get the same object.
        Conf rst = Inconfs.get(sid+"");
        if (rst != null) return rst;
        rst = new Conf(sid);
        Inconfs.put(sid+"", rst);
        return rst;
    }


    /**
     * 获取系统配置
     *
     * @return 系统ID
     */
    public static Long Instance(String appid, String appsecret) throws Exception {
        // Only parses the ID and stores credentials; no network call happens here, but later
        // server calls fail without these credentials.
        long sid = Auth.getSid(appid);
        Conf rst = Conf.Instance(sid);
        rst.author.appid = appid;
        rst.author.appsecret = appsecret;
        return sid;
    }


    private final APIToken author;
    private final Long sid;
    private final CacheNet cached;
    /**
     * Both stay null until first use and are then reused from memory.
     */
    private Syscont msRemote;
    private Syscont msLocal;


    /**
     * 获取账号信息
     *
     * @return 账号对象
     */
    public APIToken getAuthor() {
        return author;
    }


    /**
     * 私有构造
     *
     * @param _sid 系统ID
     */
    private Conf(long _sid) {
        author = new APIToken();
        msRemote = null;
        msLocal = null;
        sid = _sid;
        cached = new CacheNet(sid.toString());
    }


    /**
     * 获取SID
     *
     * @return 账号ID
     */
    public long getSid() {
        return sid;
    }


    /**
     * 获取缓存实例
     *
     * @return 缓存实例
     */
    public CacheNet getCacheNet() {
        return this.cached;
    }

    /**
     * 获得配置
     *
     * @return 配置
     */
    public Syscont getConf() throws Exception {
        return getLocal();
    }


    /**
     * 获取Irb版本
     *
     * @return 版本值
     */
    public DataVers getVerIrb() throws Exception {
        return fetchVersion("irb");
    }

    /**
     * 获取Gep版本
     *
     * @return 版本值
     */
    public DataVers getVerGep() throws Exception {
        return fetchVersion("gep");
    }


    /**
     * 获取Gmd版本
     *
     * @return 版本值
     */
    public DataVers getVerGmd() throws Exception {
        return fetchVersion("gmd");
    }


    /**
     * 获取Mde版本
     *
     * @return 版本值
     */
    public DataVers getVerMde() throws Exception {
        return fetchVersion("mde");
    }

    /**
     * 设置Irb版本
     *
     * @return 是否成功
     */
    public boolean setVerIrb(int _vers) throws Exception {
        return setVer("irb", _vers);
    }

    /**
     * 设置Gep版本
     *
     * @return 是否成功
     */
    public boolean setVerGep(int _vers) throws Exception {
        return setVer("gep", _vers);
    }


    /**
     * 设置Gmd版本
     *
     * @return 是否成功
     */
    public boolean setVerGmd(int _vers) throws Exception {
        return setVer("gmd", _vers);
    }


    /**
     * 设置Mde版本
     *
     * @return 是否成功
     */
    public boolean setVerMde(int _vers) throws Exception {
        return setVer("mde", _vers);
    }


    /**
     * 比较远程与本地版本
     *
     * @param type 类型
     * @return 版本信息
     */
    private DataVers fetchVersion(String type) throws Exception {

        //远程配置
        Syscont tm = getRemote();
        Syscont tl = getLocal();

        //获取远程版本，默认1
        int verRemote = Optional.ofNullable(tm.vers.get(type)).orElse(1);

        //获取本地版本
        int verLocal = Optional.ofNullable(tl.vers.get(type)).orElse(0);
        DataVers rst = new DataVers();
        rst.isup = verRemote != verLocal;
        rst.newVer = verRemote;

        return rst;
    }

    private boolean setVer(String type, int _vers) throws Exception {
        DataVers ds = fetchVersion(type);
        // With no update pending, only newVer + 1 is saved; e.g. with both at 3, setVer(4) writes
        // but 3 or 5 is skipped. When an update is pending, any value is written, and both paths
        // return true.
        if (!ds.isup && ds.newVer + 1 != _vers) return true;

        Syscont sc = getLocal();
        sc.vers.put(type, _vers);
        // The whole local config is rewritten to its cache file; sc is msLocal itself, so memory
        // and disk stay in step.
        String data = JsonNet.Serialize(sc);
        this.cached.Update(name, sid.toString(), data);
        return true;
    }

    /**
     * 获取Http请求头
     * @return 请求头
     * @throws Exception 异常信息
     */
    public Map<String, String> getHttpRequestHeaders() throws Exception {
        Map<String,String> rst = new HashMap<>();
        if(CommFunc.isEmpty(this.author.appid) || CommFunc.isEmpty(this.author.appsecret)){
            throw new Exception("请先登录");
        }
        // Re-runs the login check on every call, so the token used below is refreshed when it is
        // close to expiring.
        Auth.Loginxs(this.author.appid, this.author.appsecret);
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        rst.put("Timestamp", ZonedDateTime.now().format(fmt));
        rst.put("Authorization", "bearer "+this.author.token);
        return rst;
    }

    /**
     * 获取本地配置
     *
     * @return Conf对象
     */
    private Syscont getLocal() throws Exception {
        //内存缓存
        if (msLocal != null) return msLocal;
        // The server config is fetched even when a cached copy exists, so the first call needs
        // network access.
        Syscont tm = getRemote();

        //缓存检查
        Syscont ts = JsonNet.Deserialize(cached.Search(Conf.name, this.sid.toString()), Syscont.class);
        // A null result or a record without a positive sid counts as no cache, and the file is
        // reseeded.
        if (ts != null && ts.sid > 0) {
            msLocal = ts;
            return msLocal;
        }

        //初始化缓存
        Syscont newone= JsonNet.deepCopy(tm, Syscont.class);
        newone.vers = new HashMap<>();
        String data = JsonNet.Serialize(newone);
        cached.Update(Conf.name, this.sid.toString(), data);
        msLocal = newone;
        return newone;
    }


    /**
     * 获取服务端配置
     *
     * @return Conf对象
     * @throws Exception 异常信息
     */
    private Syscont getRemote() throws Exception {
        // A cached object whose sid is 0 is fetched again.
        if(msRemote!=null && msRemote.sid!=0){
            return msRemote;
        }

        Map<String,Object> params=new HashMap<>();
        params.put("sid", this.sid.toString());
        APIRst rst= HttpClient.PostAsync("appxa/Basic/GetSyscont", JsonNet.Serialize(params),getHttpRequestHeaders());
        if(rst.code==1){
            // The generic response data is round-tripped through JSON to bind it to Syscont
            // fields.
            String content=JsonNet.Serialize(rst.data);
            this.msRemote=JsonNet.Deserialize(content, Syscont.class);
        }else {
            throw new Exception(rst.msg);
        }
        return msRemote;
    }

    /**
     * 获取Token默认过期分钟数
     * @return 结果
     */
    public int getExpires(){
        return expires;
    }
}
