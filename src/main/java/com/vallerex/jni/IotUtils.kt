package com.vallerex.jni

import android.content.Context
import java.io.FileDescriptor
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * What the SDK's native serial library did, written in Kotlin: the reader board's serial port,
 * set to its baud rate (stty), carrying frames of a 2-byte big-endian length and the data.
 */
object IotUtils {
    private var port: RandomAccessFile? = null
    private val frames = LinkedBlockingQueue<ByteArray>()
    private val ERROR = ByteArray(0)

    fun openSerialport(context: Context, path: String, baud: Int, flags: Int): FileDescriptor? {
        closeSerialport(null)
        return try {
            val stty = ProcessBuilder("stty", "-F", path, baud.toString(), "raw", "-echo").redirectErrorStream(true).start()
            if (stty.waitFor() != 0) return null
            val file = RandomAccessFile(path, "rw")
            port = file
            frames.clear()
            Thread({ readLoop(file) }, "IotUtils-read").apply { isDaemon = true }.start()
            file.fd
        } catch (e: Exception) {
            null
        }
    }

    fun closeSerialport(fd: FileDescriptor?) {
        try {
            port?.close()
        } catch (_: IOException) {
        }
        port = null
    }

    fun writeData(cmd: ByteArray) {
        val out = port ?: return
        try {
            synchronized(out) { out.write(byteArrayOf((cmd.size shr 8).toByte(), cmd.size.toByte()) + cmd) }
        } catch (_: IOException) {
        }
    }

    /**
     * The next frame into buf (cut to its size), waiting up to timeout × 100 ms: 0 when a frame
     * came, -1 when the port failed, -2 when nothing came. Timeout 0 drops what is waiting.
     */
    fun readData(timeout: Long, buf: ByteArray): Int {
        if (timeout <= 0L) {
            frames.clear()
            return -2
        }
        val frame = frames.poll(timeout * 100, TimeUnit.MILLISECONDS) ?: return -2
        if (frame === ERROR) return -1
        System.arraycopy(frame, 0, buf, 0, minOf(frame.size, buf.size))
        return 0
    }

    /** Sends a command and answers the next frame whole, or null. */
    fun request(cmd: ByteArray, timeoutMs: Long): ByteArray? {
        writeData(cmd)
        val frame = frames.poll(timeoutMs, TimeUnit.MILLISECONDS)
        return if (frame == null || frame === ERROR) null else frame
    }

    private fun readLoop(file: RandomAccessFile) {
        try {
            while (true) {
                val len = (file.readUnsignedByte() shl 8) or file.readUnsignedByte()
                val frame = ByteArray(len)
                file.readFully(frame)
                frames.offer(frame)
            }
        } catch (e: IOException) {
            if (port === file) frames.offer(ERROR)
        }
    }
}
