/*
 * Stores string values as files grouped per account, each at <root>/<sid>/<subname>/<key>.yzh,
 * with the root taken from Storage. Single-key reads, writes and deletes build their path through
 * getFilePath, while Search(subname) and Clear walk the whole subname folder. Storage.Instance
 * must have set the root before any call.
 */
package com.lorrito.elfsdk.cache.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * 系统缓存
 */
public class CacheNet {
    private final String sid;
    private final Storage storage;


    /**
     * 构造方法
     * @param _sid 系统ID
     */
    public  CacheNet(String _sid){
        this.sid =_sid;
        // Storage keeps its root in a static field, so this instance uses whatever root
        // Storage.Instance set.
        this.storage = new Storage();
    }


    /**
     * 搜索相关文件列表
     * @param subname 相对key
     * @return 内容列表
     */
    public List<String> Search(String subname) throws Exception {
        List<String> rst = new ArrayList<>();

        Path dir = Paths.get(String.format("%s/%s", storage.internalDir(sid), subname));
        if (Files.exists(dir)) {
            // The walk is recursive, so files in nested folders are included too.
            try (Stream<Path> paths = Files.walk(dir)) {
                paths
                        .sorted(Comparator.reverseOrder())
                        .forEach(v -> {
                            try {
                                if (!Files.isDirectory(v)) {
                                    byte[] btys = Files.readAllBytes(v);
                                    // Bytes are decoded with the platform default charset, the
                                    // same one Update uses to encode them.
                                    rst.add(new String(btys));
                                }
                            } catch (IOException e) {
                                // A checked read error cannot leave the lambda, so it escapes as
                                // RuntimeException and stops the walk.
                                throw new RuntimeException(e);
                            }
                        });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return rst;
    }


    /**
     * 获取键值内容
     * @param subname 相对key
     * @param key 名称
     * @return 内容信息
     */
    public String Search(String subname, String key) throws Exception {
        String fstr = getFilePath(subname, key);
        File file = new File(fstr);
        // A missing key yields an empty string rather than null or an exception.
        if (!file.exists()) return "";
        byte[] btys= Files.readAllBytes(Paths.get(fstr));
        return new String(btys);
    }


    /**
     * 更新数据
     * @param subname 相对key
     * @param key 名称
     * @param content 内容
     */
    public void Update(String subname, String key, String content) throws Exception {
        // Creates the file, or truncates and overwrites an existing one.
        Files.write(Paths.get(getFilePath(subname, key)), content.getBytes());
    }


    /**
     * 删除数据
     * @param subname 相对key
     * @param key 名称
     */
    public void Remove(String subname, String key) throws Exception {
        // Removing a key that does not exist is not an error.
        Files.deleteIfExists(Paths.get(getFilePath(subname, key)));
    }

    /**
     * 清理所有数据
     * @param subname 相对key
     */
    public void Clear(String subname) throws Exception {
        Path dir = Paths.get(String.format("%s/%s", storage.internalDir(sid), subname));
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths
                        .sorted(Comparator.reverseOrder())
                        .forEach(path -> {
                            try {
                                // Only files are deleted; the folder tree under subname stays in
                                // place.
                                if (!Files.isDirectory(path)) {
                                    Files.delete(path);
                                }
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        });
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * 获取文件路径
     * @param subname 目录
     * @param key key
     * @return 路径
     */
    private String getFilePath(String subname, String key) throws Exception {
        String dirstr = String.format("%s/%s", this.storage.internalDir(sid), subname);
        // Creating the folder here lets Update write into a subname that does not exist yet.
        this.storage.createDirectory(dirstr);
        return String.format("%s/%s.yzh", dirstr, key);
    }
}
