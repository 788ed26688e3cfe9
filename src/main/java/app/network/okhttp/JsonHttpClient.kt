/*
 * Sends JSON by HTTP POST through one OkHttp client, which is built lazily and shared. The client
 * logs full bodies, allows 5000 ms each for connect, read and write, does not retry failed
 * connections, and limits DNS lookups to 1000 ms through TimeoutDns. postJson runs the call
 * synchronously on the calling thread and turns every outcome into a string, so callers never see
 * an exception.
 */
package app.network.okhttp

import app.network.okhttp.holder.SharedHolder
import com.vallerex.utils.LogUtils
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.TimeoutCancellationException
import okhttp3.CertificatePinner
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor as LoggingInterceptor

class JsonHttpClient {

    companion object {
        /**
         * Because the lazy is SYNCHRONIZED, concurrent first callers all receive the same single
         * JsonHttpClient.
         */
        @JvmField
        val lazyInstance = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { JsonHttpClient() }
    }

    @JvmField
    val tag: String = "Okhttp"

    /**
     * The client is built on first use and then reused, so all requests share its connection pool
     * and settings.
     */
    @JvmField
    val clientLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        val loggingInterceptor = LoggingInterceptor(LoggingInterceptor.Logger.DEFAULT)
        loggingInterceptor.setLevel(LoggingInterceptor.Level.BODY)
        OkHttpClient.Builder().apply {
            // Reading the value only forces the shared SharedHolder to be created.
            SharedHolder.sharedLazy.value
            // No certificate pins are configured, so the pinner stays empty
            val pinnerBuilder = CertificatePinner.Builder()
            val pins = HashMap<String, String>()
            if (pins.isNotEmpty()) {
                for ((host, pin) in pins) {
                    pinnerBuilder.add(host, pin)
                }
            }
            certificatePinner(pinnerBuilder.build())
            addNetworkInterceptor(loggingInterceptor)
            hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
            val connectTimeout = 5000
            connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            writeTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            readTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            retryOnConnectionFailure(false)
            val maxWaittingDnsTime: Long = 1000
            // A lookup slower than one second fails as UnknownHostException, which postJson then
            // logs as the no-network case.
            dns(TimeoutDns(maxWaittingDnsTime, TimeUnit.MILLISECONDS))
        }.build()
    }

    fun postJson(url: String, jsonBody: String): String {
        try {
            val request = Request.Builder()
                .url(url)
                .post(jsonBody.toRequestBody("application/json".toMediaTypeOrNull()))
                .build()
            // execute() blocks until the response arrives or a timeout fires, so on Android
            // callers need a background thread.
            val response = clientLazy.value.newCall(request).execute()
            if (response.isSuccessful) {
                val body = response.body
                if (body != null) {
                    return body.string()
                }
                // A successful response with no body gives the same empty string as a failure.
                return ""
            }
            response.close()
        } catch (e: Exception) {
            // Only the log text depends on the exception type. The order of the branches matters,
            // because UnknownHostException, SocketTimeoutException and ConnectException are
            // IOException subclasses and must be matched before the IOException branch.
            LogUtils.e(tag,
                 when (e) {
                    is UnknownHostException -> {
                        "当前无网络，请检查你的网络设置"
                    }
                    is SocketTimeoutException,
                    is TimeoutException,
                    is TimeoutCancellationException -> {
                        "连接超时,请稍后再试"
                    }
                    is ConnectException -> {
                        "网络不给力，请稍候重试！"
                    }
                    is IOException -> {
                        "IO异常,请稍候再试"
                    }
                    else -> {
                        "请求失败，请稍后再试"
                    }
                }
            )
        }
        // This is reached after a non-2xx status, which is not logged, or after a caught
        // exception; for example, a 404 returns "".
        return ""
    }
}
