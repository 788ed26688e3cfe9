/*
 * Holds the app's internal files directory as a shared static root and creates the cache folders
 * beneath it.
 */
package com.lorrito.elfsdk.cache.lib;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

public class Storage {
    /**
     * 根目录
     */
    private static File RootFile;

    /**
     * 初始化内部存储位置
     *
     * @param activity 应用上下文
     */
    public static void Instance(Activity activity) {
        File now = activity.getFilesDir();
        // A second call with a different directory clears the root instead of switching to it,
        // leaving it null until the next call sets it.
        if (RootFile != null && !RootFile.toString().equals(now.toString())) {
            RootFile = null;
            return;
        }
        RootFile = now;
    }


    /**
     * 检查外部存储区是否可用
     */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }


    /**
     * 获取内部存储位置
     *
     * @param key 自定key
     * @return 目录
     */
    public String internalDir(String key) throws Exception {
        File file = new File(RootFile, key);
        String dir = file.toString();
        createDirectory(dir);
        return dir;
    }


    public void createDirectory(String dir) throws Exception {
        File file = new File(dir);
        if (!file.exists() || !file.isDirectory()) {
            // Fails when the path cannot be created, including when a regular file already
            // occupies it.
            if (!file.mkdirs()) throw new Exception("目录创建失败");
        }
    }
}
