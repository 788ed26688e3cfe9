/*
 * Posts JSON bodies through one shared OkHttp client (15 s connect, 30 s read) and reports to an
 * ICallback on OkHttp's threads. A transport error gives code -1 and the exception's message. A
 * status outside 200–299 gives that status and its reason text, and success wraps the raw body
 * under key apis.
 */
package com.lorrito.elfsdk.utils;

import com.lorrito.elfsdk.model.ICallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * JSON POSTs on OkHttp's threads: a 2xx answer goes to onSuccess as {"apis": body text}, anything
 * else to onFailure.
 */
public class OkHttpUtil {
    private static final OkHttpUtil instance = new OkHttpUtil();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public static OkHttpUtil getInstance() {
        return instance;
    }

    public void PostAsync(String url, String jsonBody, Map<String, String> headers, ICallback callback) {
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(jsonBody, JSON));
        // Null headers add nothing, and each entry becomes one request header.
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) builder.addHeader(h.getKey(), h.getValue());
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(-1, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response and its body on every path, including the
                // early return.
                try (Response r = response) {
                    // The body is read before the status check, so a failing status discards it; a
                    // missing body counts as empty text.
                    String body = r.body() == null ? "" : r.body().string();
                    if (!r.isSuccessful()) {
                        callback.onFailure(r.code(), r.message());
                        return;
                    }
                    Map<String, Object> map = new HashMap<>();
                    map.put("apis", body);
                    callback.onSuccess(map);
                }
            }
        });
    }
}
