package com.lorrito.elfsdk;

import android.app.Activity;

import com.lorrito.elfsdk.cache.Conf;
import com.lorrito.elfsdk.cache.lib.Storage;
import com.lorrito.elfsdk.nfc.DoNFCManager;
import com.lorrito.elfsdk.offline.DoOfflineManager;

/**
 * 外部调用引擎
 */
public class ElfSDK {
    
    /**
     * Both managers receive the sid derived from the appid, so they use the same cached
     * configuration.
     */
    private final DoNFCManager doNFC;
    private final DoOfflineManager doOffline;

    /**
     * 构造实例
     * @param appid 应用ID
     * @param appsecret 应用密钥
     * @throws Exception 无效请求
     */
    public ElfSDK(Activity activity, String appid, String appsecret) throws Exception {

        //初始化内部存储区域
        Storage.Instance(activity);

        //初始化系统配置
        long sid = Conf.Instance(appid, appsecret);
        // Storage.Instance must run before this, because cache paths are built from its root
        // directory. A malformed appid throws before either manager is created.
        this.doNFC = new DoNFCManager(activity, sid);
        this.doOffline = new DoOfflineManager(sid);
    }


    /**
     * 获取NFC操作引擎
     * @return 引擎
     */
    public DoNFCManager getNfc() {
        return doNFC;
    }

    /**
     * 获取离线操作引擎
     * @return 引擎
     */
    public DoOfflineManager getOffline(){
        return doOffline;
    }

    /**
     * 获取SDK版本
     * @return 版本号
     */
    public String getVersion(){
        return "1.0.0";
    }
    
}
