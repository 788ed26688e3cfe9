/*
 * Collects log messages, tags each one with the caller's file, line and method, and appends them
 * to a dated text file from one background thread. Every public level method passes through
 * printLog, which reads the call stack, builds a location prefix, and for JSON input pretty-prints
 * the text inside box borders. writeLogToFile adds a timestamp, passes the entry to the optional
 * listener, queues it, and starts a writer task when none is running. Entries are kept only once
 * isLogToFile with a context, or setLogPath, has set a directory.
 */
package com.vallerex.utils

import android.content.Context
import android.text.TextUtils
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 功能描述：日志工具类
 */
object LogUtils {
    const val DEFAULT_MESSAGE = "execute"// 默认的信息
    const val JSON_INDENT = 4
    /**
     * IS_LOG_File gates every write, while IS_SHOW_LOG is read only in printLog's early-return
     * check.
     */
    private var IS_LOG_File = true // 输出日志
    private var IS_SHOW_LOG = false   //日志开关
    /**
     * Level codes handed to printLog; only JSON changes how the text is built, and the other
     * levels all produce the same kind of entry.
     */
    const val V = 1
    const val D = 2
    const val I = 3
    const val W = 4
    const val E = 5
    const val A = 6
    const val JSON = 7
    interface OnLogListener {
        fun onLog(log: String)
    }

    private val LINE_SEPARATOR = System.getProperty("line.separator")
    private var filesDir = ""
    /**
     * offer returns false once 1024 entries are waiting, and that entry is dropped.
     */
    private val blockingQueue = ArrayBlockingQueue<String>(1024) // 定义阻塞队列

    /**
     * Used only on the writer thread. formatDataTime is used on the callers' threads, one at a time.
     */
    private val formatData = SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE) // 日志文件名中的日期

    /**
     * SimpleDateFormat keeps mutable state, so writeLogToFile locks on this instance around each
     * format call.
     */
    private val formatDataTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS", Locale.CHINESE)//具体写入内容

    //异步存入文件
    private val downFileExecutors = Executors.newSingleThreadExecutor()
    /**
     * Called on the logging thread with each timestamped entry, before the entry is queued.
     */
    private var logListener: OnLogListener? = null

    /**
     * 是否要记录日志
     */
    fun isLogToFile(isLogToFile:Boolean,context: Context? = null) {
        // Without a context only the switch changes and the directory stays as it was.
        this.IS_LOG_File = isLogToFile
        context?.let {
            val fileDir = context.getExternalFilesDir("zrgkreadcardlog")//缓存日志目录

            // getExternalFilesDir can return null, and then nothing is created. The i() calls
            // below run before filesDir is filled, so on a first call writeLogToFile drops them.
            if (fileDir != null && !fileDir.exists()) {  //创建目录
                val created = fileDir.mkdirs()
                i("创建日志目录2：$created")
                i("日志目录2：$filesDir")
            }

            // A directory that is already chosen, for example by setLogPath, is kept. The context
            // directory only fills an empty filesDir.
            if (filesDir.isEmpty()) {
                filesDir =
                    fileDir?.absolutePath?:""
            }
        }
    }

    /***
     * 设置文件目录
     */
    fun setLogPath(path:String) {
        // An empty path is ignored, and any other path replaces the current directory. The i()
        // call at creation runs before the assignment, so it is dropped if no directory was set
        // yet.
        if (path.isNotEmpty()) {
            val letDir = File(path)
            if (!letDir.exists()) { //创建目录
                val created = letDir.mkdirs()
                i("自己设置的日志目录创建：$created")
            }
            filesDir = letDir.absolutePath
            i("自己设置的日志目录：$filesDir")
        }
    }

    /**
     * 获取文件目录
     */
    fun getLogPath(): String {
        return filesDir
    }

    /**
     * 设置日志开关
     */
    fun isShowLog(isShow: Boolean) {
        IS_SHOW_LOG = isShow
    }

    /**
     * 输出Verbose等级日志
     */
    fun v() {
        // With no arguments, DEFAULT_MESSAGE marks that this point was reached.
        printLog(V, null, DEFAULT_MESSAGE)
    }

    fun v(msg: Any?) {
        printLog(V, null, msg)
    }

    fun v(tag: String?, msg: String?) {
        printLog(V, tag, msg)
    }

    /**
     * 输出Debug等级日志
     */
    fun d() {
        printLog(D, null, DEFAULT_MESSAGE)
    }

    fun d(msg: Any?) {
        printLog(D, null, msg)
    }

    fun d(tag: String?, msg: Any?) {
        printLog(D, tag, msg)
    }

    /**
     * 输出Info等级日志
     */
    fun i() {
        printLog(I, null, DEFAULT_MESSAGE)
    }

    fun i(msg: Any?) {
        printLog(I, null, msg)
    }

    fun i(tag: String?, msg: Any?) {
        printLog(I, tag, msg)
    }

    /**
     * 输出Warn等级日志
     */
    fun w() {
        printLog(W, null, DEFAULT_MESSAGE)
    }

    fun w(msg: Any?) {
        printLog(W, null, msg)
    }

    fun w(tag: String?, msg: Any?) {
        printLog(W, tag, msg)
    }

    /**
     * 输出Error等级日志
     */
    fun e() {
        printLog(E, null, DEFAULT_MESSAGE)
    }

    fun e(msg: Any?) {
        printLog(E, null, msg)
    }

    fun e(tag: String?, msg: Any?) {
        printLog(E, tag, msg)
    }

    /**
     * 输出Assert等级日志
     */
    fun a() {
        printLog(A, null, DEFAULT_MESSAGE)
    }

    fun a(msg: Any?) {
        printLog(A, null, msg)
    }

    fun a(tag: String?, msg: Any?) {
        printLog(A, tag, msg)
    }

    /**
     * 输出以Json格式显示的日志
     */
    fun json(jsonFormat: String?) {
        printLog(JSON, null, jsonFormat)
    }

    /**
     * 输出以Json格式显示的日志
     */
    fun json(tag: String?, jsonFormat: String?) {
        printLog(JSON, tag, jsonFormat)
    }

    /**
     * 回调查看日志内容
     */
    fun setOnLogListener(listener: OnLogListener?) {
        // Passing null stops the callbacks.
        logListener = listener
    }

    /**
     * 获取Log信息
     *
     * @param type     V, D, I, W, E, A, JSON
     * @param tagStr OnLogListener.onLog(log)  会用到
     * @param objectMsg message:我们希望输出的Log文字
     */
    private fun printLog(type: Int, tagStr: String?, objectMsg: Any?) {
        // When both switches are off this returns before the stack walk.
        if ((IS_SHOW_LOG || IS_LOG_File).not()) {
            return
        }

        val stackTrace = Thread.currentThread().stackTrace
        // Frame 4 assumes printLog is reached through exactly one public overload, so it names the
        // app code that called v/d/i/w/e/a/json. Adding another wrapper layer, or calling printLog
        // from inside this object, shifts which frame is reported.
        val targetElement = stackTrace[4]
        // 获得当前的文件名
        val fileName = targetElement.fileName ?: ""
        // 获得当前的函数名
        val functionName = targetElement.methodName ?: ""
        //获取当前的行号
        val lineNumber = targetElement.lineNumber
        // 传递的标志
        val tag = tagStr ?: fileName
        var methodName =
            functionName.substring(0, 1).uppercase(Locale.ROOT) + functionName.substring(1)
        methodName = "[ ($fileName:$lineNumber)#$methodName ] "
        // null becomes fixed text, so msg is never null from here on.
        var msg = (objectMsg?.toString() ?: "Log with null Object")
        // JSON text stays unprefixed so it can be parsed, and the prefix goes on the first framed
        // line instead.
        if (type != JSON) {
            msg = methodName + msg
        }

        // The level only selects a branch and is not written into the entry.
        when (type) {
            V -> {
                if (IS_LOG_File) {
                    writeLogToFile(tag, msg)
                }
            }

            D -> {
                if (IS_LOG_File) {
                    writeLogToFile(tag, msg)
                }
            }

            I -> {
                if (IS_LOG_File) {
                    writeLogToFile(tag, msg)
                }
            }

            W -> {
                if (IS_LOG_File) {
                    writeLogToFile(tag, msg)
                }
            }

            E -> {
                if (IS_LOG_File) {
                    writeLogToFile(tag, msg)
                }
            }

            A -> {
                if (IS_LOG_File) {
                    writeLogToFile(tag, msg)
                }
            }

            // null was replaced above, so only an empty string reaches this branch.
            JSON -> if (TextUtils.isEmpty(msg)) {
                if (IS_LOG_File) {
                    writeLogToFile(tag, "Empty or Null json content")
                }
            } else {
                val message: String?
                try {
                    if (msg.startsWith("{")) {
                        val jsonObject = JSONObject(msg)
                        // toString(JSON_INDENT) indents each nesting level by four spaces.
                        message = jsonObject.toString(JSON_INDENT)
                    } else if (msg.startsWith("[")) {
                        val jsonArray = JSONArray(msg)
                        message = jsonArray.toString(JSON_INDENT)
                    } else {
                        // Text that starts with neither { nor [ is framed as it is.
                        message = msg
                    }
                } catch (ex: JSONException) {
                    // On a parse failure the raw text is logged as E level logs it, under the
                    // caller's location, and no frame lines are written.
                    if (IS_LOG_File) {
                        // The exception's cause message, or its own message, is joined straight to
                        // the raw text before trimIndent strips shared indentation.
                        writeLogToFile(tag, methodName + ((ex.cause ?: ex).message + msg).trimIndent())
                    }
                    return
                }

                // The top border, every content line and the bottom border are each queued as
                // separate entries.
                printLine(tag, true)
                val jsonContent = methodName + LINE_SEPARATOR + message
                val lines: Array<String> =
                    jsonContent.split(LINE_SEPARATOR).toTypedArray()
                val jsonContents = StringBuilder()
                for (line in lines) {
                    // Each line, including the location prefix, gets a "║ " margin.
                    jsonContents.append("║ ").append(line).append(LINE_SEPARATOR)
                }
                //内容超过3200个字符时分段输出
                if (jsonContents.toString().length > 3200) {
                    // A line with the total length comes before the chunks.
                    writeLogToFile(
                        tag,
                        "jsonContent.length = " + jsonContents.toString().length
                    )
                    var chunk = 0
                    while (chunk <= jsonContents.toString().length / 3200) {
                        val start = chunk * 3200
                        val end = (chunk + 1) * 3200
                        var subJson: String
                        if (end >= jsonContents.toString().length) {
                            subJson = jsonContents.toString().substring(start)
                        } else {
                            subJson = jsonContents.toString().substring(start, end)
                        }
                        writeLogToFile(tag, subJson)
                        chunk++
                    }
                } else {
                    writeLogToFile(tag, jsonContents.toString())
                }
                printLine(tag, false)
                return
            }
        }
    }

    /**
     * Writes nothing when file logging is off, and otherwise writes the top or bottom border
     * chosen by isTop.
     */
    private fun printLine(tag: String, isTop: Boolean) {
        if (isTop) {
            if (!IS_LOG_File) return
            writeLogToFile(
                tag,
                "╔═══════════════════════════════════════════════════════════════════════════════════════"
            )
        } else {
            if (!IS_LOG_File) return
            writeLogToFile(
                tag,
                "╚═══════════════════════════════════════════════════════════════════════════════════════"
            )
        }
    }

    /**
     * 放入写文件队列
     */
    private fun writeLogToFile(tag: String, msg: String) {
        if (IS_LOG_File) {
            // Entries that arrive before a directory is set are discarded, not buffered.
            if (filesDir.isEmpty()) return
            val time = synchronized(formatDataTime) { formatDataTime.format(Date()) }
            // The entry takes the form "time: tag : msg ".
            val log = time + ": " + tag + " : " + msg + " "
            logListener?.onLog(log)
            // The newline is added only to the queued copy, so the listener gets the entry without
            // it.
            blockingQueue.offer("$log \n")
            // A writer is started only when the flag shows that no task is running.
            if (!isStartWrite) {
                startWrite()
            }
        }
    }

    @Volatile
    private var isStartWrite = false
    private fun startWrite() {
        // FileUtil.deleteLogByPath runs on the calling thread, before the task is submitted.
        isStartWrite = true
        FileUtil.deleteLogByPath(filesDir)
        downFileExecutors.submit(
            Runnable {
                var drained = false
                try {
                    // The name comes from the date when the task runs, yyyy-MM-dd_readLog.txt, so
                    // entries from one day share a file.
                    val fileName = formatData.format(Date()) + "_readLog.txt"
                    val file = File(filesDir + File.separator + fileName)
                    if (!file.exists()) {
                        file.createNewFile()
                    }
                    // Append mode keeps earlier entries from the same day.
                    FileOutputStream(file, true).use { fileOutputStream ->
                        while (!blockingQueue.isEmpty()) {
                            val log = blockingQueue.poll()
                            if (log != null) {
                                fileOutputStream.write(log.toByteArray())
                            }
                        }
                        fileOutputStream.flush()
                    }
                    // This is reached only if every write succeeded. After an exception, the
                    // remaining entries wait until a later writeLogToFile call starts a new task.
                    drained = true
                } catch (ignored: Exception) {
                } finally {
                    // Clearing the flag lets the next writeLogToFile submit a new task.
                    isStartWrite = false
                    // An entry offered after the loop found the queue empty, while the flag was
                    // still set, is drained by a new task.
                    if (drained && !blockingQueue.isEmpty()) {
                        startWrite()
                    }
                }
            })
    }
}
