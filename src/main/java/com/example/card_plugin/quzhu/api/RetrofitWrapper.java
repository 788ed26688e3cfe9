/*
 * Builds one shared Retrofit setup for the card server API. It makes an OkHttp client with fixed
 * timeouts, retry on connection failure, an interceptor that attaches AppContext.token as the
 * Authorization header, and basic request logging. That client is wrapped in Retrofit with Gson
 * conversion and RxJava2 Observables. Callers get the single instance through getInstance and turn
 * service interfaces into implementations with create. The private constructor builds the client
 * and Retrofit once.
 */
package com.example.card_plugin.quzhu.api;

import com.example.card_plugin.quzhu.AppContext;
import com.example.card_plugin.quzhu.Config;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitWrapper {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static RetrofitWrapper instance;

    private Retrofit retrofit;
    private OkHttpClient httpClient;

    private RetrofitWrapper() {

        // 用于rx 的线程切换.
        ExecutorService executorService = Executors.newCachedThreadPool();

        Gson gson = new GsonBuilder()
                .create();

        // 注册一个拦截器, 注入authToken.
        Interceptor tokenInterceptor = chain -> {
            Request.Builder builder = chain.request().newBuilder();

            String reqUrl = chain.request().url().url().getPath();
            // The token is read on every request, so a token set after construction applies to
            // later calls. The token endpoint is excluded by exact path match, so the login
            // request goes out without the header.
            if (AppContext.token != null && !reqUrl.equals("/api/client/hotel/developer/get_access_token")) {
                // 注入了accessToken, 并且不是登录请求才注入.
                builder.addHeader("Authorization", AppContext.token);
            }

            return chain.proceed(builder.build());
        };


        // 日志拦截器, 只打印请求行和响应状态, 不打印头部和内容.
        HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
        logger.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Interceptors run in the order added, so the logger sees each request after the
        // Authorization header is attached. Connect and read time out after 30 seconds, writes
        // after 60.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(tokenInterceptor)
                .addInterceptor(logger)
                .build();

        retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(Config.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .callbackExecutor(executorService)
                .build();
    }

    /**
     * The method is synchronized, so concurrent first calls build only one wrapper; later calls
     * return the same instance.
     */
    public static synchronized RetrofitWrapper getInstance() {
        if (instance == null) {
            synchronized (RetrofitWrapper.class) {
                instance = new RetrofitWrapper();
            }
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    /**
     * Every service built here shares the same client, token injection and base URL.
     */
    public <T> T create(Class<T> clz) {
        return retrofit.create(clz);
    }
}
