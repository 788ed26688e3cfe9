/*
 * Sends one JSON POST to the URL held in config and reports the outcome through callback. execute
 * suspends while the connection work runs on the IO dispatcher: it writes the body that config
 * builds from the device and hardware numbers, reads the whole response, and only then hands a
 * success flag and text to callback.
 */
package draraTra.draraTra.readcard

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 协程版 HTTP POST，在 IO 线程发送请求并回调结果。
 */
class HttpPostCoroutine(
    private val config: ServerConfig,
    private val deviceNumber: String,
    private val hardwareNumber: String,
    private val callback: (success: Boolean, response: String) -> Unit,
    private val charsetName: String,
) {
    suspend fun execute() {
        val (success, result) = withContext(Dispatchers.IO) {
            val url = URL(config.url)
            val httpUrlConnection = url.openConnection() as HttpURLConnection
            httpUrlConnection.setRequestProperty("Content-Type", "application/json")
            httpUrlConnection.setRequestProperty("Accept", "*/*")
            // Connect and read each get their own 5000 ms limit, so a stalled server ends the call
            // in an exception rather than hanging.
            httpUrlConnection.connectTimeout = 5000
            httpUrlConnection.readTimeout = 5000
            httpUrlConnection.requestMethod = "POST"
            httpUrlConnection.useCaches = false
            // doOutput must be set before outputStream is opened, or the connection refuses to
            // send a body.
            httpUrlConnection.doOutput = true
            httpUrlConnection.doInput = true
            try {
                val requestDataOutputStream = DataOutputStream(httpUrlConnection.outputStream)
                val loginData = config.buildLoginData(deviceNumber, hardwareNumber)
                // The request body is always UTF-8; charsetName applies only to decoding the
                // response.
                requestDataOutputStream.write(loginData.toByteArray(Charsets.UTF_8))
                requestDataOutputStream.flush()
                requestDataOutputStream.close()
                // Reading responseCode finishes sending the request and blocks until the server
                // answers.
                val responseCode = httpUrlConnection.responseCode
                if (responseCode != 200) {
                    // A non-200 answer gives false with a text such as "responseCode = 500", and
                    // its body is never read.
                    false to "responseCode = $responseCode"
                } else {
                    val responseDataInputStream = httpUrlConnection.inputStream
                    val buffer = ByteArrayOutputStream()
                    try {
                        val arrayOfByte = ByteArray(256)
                        var length: Int
                        // read returns -1 at end of stream; each pass copies up to 256 bytes into
                        // buffer.
                        while (responseDataInputStream.read(arrayOfByte).also { length = it } > 0) {
                            buffer.write(arrayOfByte, 0, length)
                        }
                    } finally {
                        responseDataInputStream.close()
                        buffer.close()
                    }
                    val responseData = buffer.toByteArray()
                    // Charset.forName throws for an unknown name; the finally below still closes
                    // the connection.
                    val response = String(responseData, Charset.forName(charsetName))
                    // A 200 answer with an empty body still counts as failure.
                    response.isNotEmpty() to response
                }
            } finally {
                // Runs on every path, including when writing, reading or decoding throws.
                httpUrlConnection.disconnect()
            }
        }
        // Called after withContext returns, so it runs in the caller's coroutine context.
        // Exceptions thrown inside the block propagate out of execute, and then callback is not
        // called.
        callback(success, result)
    }
}
