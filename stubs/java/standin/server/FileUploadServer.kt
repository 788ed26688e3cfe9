// Stand-in for the log-file server the remote-control service uploads to (a server that can't be
// had): it keeps each uploaded file (multipart field "file") and answers the address it stores it at.
package standin.server

class FileUploadServer : LoopbackHttpServer() {
    /** Uploaded files: name to content. */
    val files = java.util.concurrent.ConcurrentHashMap<String, String>()

    override fun handle(path: String, headers: Map<String, String>, body: String): String {
        val name = Regex("filename=\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            ?: return org.json.JSONObject().put("code", 1).put("msg", "没有文件").toString()
        val content = body.substringAfter("\r\n\r\n").substringBeforeLast("\r\n--")
        files[name] = content
        return org.json.JSONObject().put("code", 0).put("data", "$url/files/$name").toString()
    }
}
