package draraTra.draraTra.readcard

import com.vallerex.utils.LogUtils
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * The SDK's server over HTTP: the login address, and the upload of the day's log file.
 */
class ServerConfig private constructor() {
    /** Where HttpPostCoroutine posts the login. */
    var url: String = ""

    private val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    fun buildLoginData(deviceNumber: String, hardwareNumber: String): String =
        RequestBuilder.buildLoginData(deviceNumber, hardwareNumber)

    /**
     * Uploads the newest log file of LogUtils' directory (multipart field "file") on a background
     * thread; callback gets the address the server gives it (its "data", else the body), or null,
     * and the local path.
     */
    fun uploadLogFile(url: String, callback: (resultUrl: String?, localFilePath: String?) -> Unit) {
        Thread {
            val file = File(LogUtils.getLogPath()).listFiles { f -> f.name.endsWith("_readLog.txt") }?.maxByOrNull { it.name }
            if (file == null) {
                callback(null, null)
                return@Thread
            }
            val result = try {
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, file.asRequestBody("text/plain".toMediaType())).build()
                client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    if (!response.isSuccessful) null
                    else try { JSONObject(text).optString("data", text) } catch (e: Exception) { text }
                }
            } catch (e: Exception) {
                LogUtils.e("ServerConfig", "日志上传失败：${e.message}")
                null
            }
            callback(result, file.absolutePath)
        }.start()
    }

    companion object {
        private val instance = ServerConfig()

        fun getInstance(): ServerConfig = instance
    }
}
