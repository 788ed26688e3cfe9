/*
 * Provides a base RxJava Observer for server calls. Its onNext, onComplete and exception hooks do
 * nothing, so subclasses override what they need. onError sorts the failure by type and HTTP
 * status into a code string and a user message, then passes them to exception.
 */
package com.example.card_plugin.quzhu.api;

import com.google.gson.JsonSyntaxException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

public class SimpleDataSubscriber<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T data) {

    }

    @Override
    public void onError(Throwable e) {
        // 401 and 403 are dropped without calling exception. Other 4xx statuses report a request
        // error, 500 and above a server error, and anything else, such as 302, the generic network
        // message. The status itself becomes the code; for example, 404 gives "404".
        if (e instanceof HttpException) {
            int code = ((HttpException) e).code();

            if (code == 401 || code == 403) {
                // 未授权或无权限, 不提示.
                return;
            }

            if (code >= 400 && code < 500) {
                // 请求类异常
                exception(String.valueOf(code), "数据请求异常，请稍候再试");
                return;
            }

            if (code >= 500) {
                // 服务端异常
                exception(String.valueOf(code), "服务端异常，请稍候再试");
                return;
            }

            exception(String.valueOf(code), "网络异常，请稍候再试");
            return;
        }

        // Non-HTTP failures use "-2" for connectivity (unknown host, NetworkException). They use
        // "-1" for timeouts, JSON parse errors and anything unmatched, and the unmatched case
        // appends the exception message.
        if (e instanceof UnknownHostException) {
            // 无网络连接.
            exception("-2", "无法连接到服务器");
            return;
        }

        if (e instanceof NetworkException) {
            // 自定义网络异常, 直接使用其消息.
            exception("-2", e.getMessage());
            return;
        }

        if (e instanceof SocketTimeoutException) {
            // 连接超时.
            exception("-1", "连接超时, 请重试");
            return;
        }

        if (e instanceof JsonSyntaxException) {
            // json解析异常.
            exception("-1", "数据解析异常");
            return;
        }

        exception("-1", "其它异常" + e.getMessage());
    }

    @Override
    public void onComplete() {

    }


    /**
     * Called once per reported error with the mapped code and message; nothing is shown unless a
     * subclass overrides it.
     */
    public void exception(String code, String msg) {

    }
}
