/*
 * Sends JSON POST requests to the configured host and turns every outcome into an APIRst.
 * PostAsync starts an asynchronous request through OkHttpUtil, then blocks the caller on a future
 * until one of the callbacks completes it or the wait times out.
 */
package com.lorrito.elfsdk.cache.lib;

import com.lorrito.elfsdk.model.APIRst;
import com.lorrito.elfsdk.model.ICallback;
import com.lorrito.elfsdk.utils.JsonNet;
import com.lorrito.elfsdk.utils.OkHttpUtil;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class HttpClient {

    /**
     * 系统默认地址; setHost points the SDK at another server.
     */
    private static String host ="https://api.vendor.example";

    public static void setHost(String serverHost) {
        host = serverHost;
    }
    
    /**
     * 异步回调获取Post结果
     * @param uri URI地址
     * @param content 提交内容
     * @param headers 请求头
     * @return 结果
     */
    public static APIRst PostAsync(String uri, String content, Map<String, String> headers) {
        CompletableFuture<APIRst> future = new CompletableFuture<>();
        OkHttpUtil.getInstance().PostAsync(String.format("%s/%s", host, uri), content, headers, new ICallback() {
            @Override
            public void onSuccess(Map<String, Object> data) {
                // The API result is read from the "apis" entry of the decoded body; without it, a
                // default APIRst carrying only a message is returned.
                Object apisValue = data.get("apis");
                APIRst rst = new APIRst();
                if (apisValue == null) {
                    rst.msg = "返回参数null";
                } else {
                    rst = JsonNet.Deserialize(apisValue.toString(), APIRst.class);
                }
                future.complete(rst);
            }
            
            @Override
            public void onFailure(int statusCode, String msg) {
                APIRst rst = new APIRst();
                // Transport failures carry the HTTP status as the code, and an empty message is
                // replaced by a status text.
                rst.code = statusCode;
                rst.msg = (msg != null && !msg.isEmpty()) ? msg : "状态码:" + statusCode;
                future.complete(rst);
            }
        });
        
        APIRst result = new APIRst();
        try {
            // Blocks for up to 45 seconds; a timeout or interruption yields code -1 with the
            // exception's message.
            result = future.get(45, TimeUnit.SECONDS);
        } catch (Exception e) {
            result.code = -1;
            result.msg = e.getMessage();
        }
        return result;
    }
}
