/*
 * Wraps a serial device file: open sets the line up with stty, opens the file read-write and
 * starts a daemon thread that reads it until end of stream or an IOException. request and that
 * thread meet through a SynchronousQueue stored in waiting. While a request waits, the thread
 * hands each chunk to it. Chunks that arrive with no request waiting, or that none takes within
 * 200 ms, go to the listener. request is synchronized, so only one waits at a time.
 */
package com.vallerex.serial

import com.vallerex.constants.Constant
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit

/**
 * A serial port at its baud rate (stty). What the device sends comes in chunks as it arrives: to
 * a request waiting for its answer, or else to the receive listener.
 */
class SerialManager {
    interface onReceiveDataListener {
        fun OnReceiverData(dev: String, data: ByteArray?)
    }

    private var port: RandomAccessFile? = null
    private var path = ""
    /**
     * Written from the caller's thread and read by the reader thread.
     */
    @Volatile
    private var listener: onReceiveDataListener? = null
    @Volatile
    private var waiting: SynchronousQueue<ByteArray>? = null

    /**
     * Closes any earlier port first; answers false when stty exits non-zero or the file cannot be
     * opened.
     */
    fun open(path: String, baud: String): Boolean {
        close()
        return try {
            val stty = ProcessBuilder("stty", "-F", path, baud, "raw", "-echo").redirectErrorStream(true).start()
            // redirectErrorStream joins stty's error output to its normal output.
            if (stty.waitFor() != 0) return false
            val file = RandomAccessFile(path, "rw")
            port = file
            this.path = path
            // The thread is given the file itself rather than the field, so it keeps reading that
            // file until its read fails or ends.
            Thread({ readLoop(file) }, "SerialManager-read").apply { isDaemon = true }.start()
            Constant.OPEN_SERIALPORT = true
            true
        } catch (e: Exception) {
            false
        }
    }

    fun isOpen(): Boolean = port != null

    fun close() {
        try {
            port?.close()
        } catch (_: IOException) {
        }
        // The port and flag are cleared even when closing threw.
        port = null
        Constant.OPEN_SERIALPORT = false
    }

    fun setOnReceiveDataListener(listener: onReceiveDataListener?) {
        this.listener = listener
    }

    /**
     * Does nothing when no port is open, and write errors are swallowed, so a failed send shows
     * only as a request timeout.
     */
    fun send(data: ByteArray) {
        try {
            port?.write(data)
        } catch (_: IOException) {
        }
    }

    /**
     * Sends and answers what the device sends back, gathered until complete says the answer is
     * whole (by default the first chunk), or null after the timeout.
     */
    @Synchronized
    fun request(data: ByteArray, timeoutMs: Int, complete: (ByteArray) -> Boolean = { true }): ByteArray? {
        // A fresh queue per call, so a chunk arriving for an earlier timed-out request cannot
        // reach this one.
        val chunks = SynchronousQueue<ByteArray>()
        waiting = chunks
        try {
            send(data)
            // E.g. timeoutMs 500, chunks at 100 and 300 ms, and complete true only after the
            // second: both come back joined; if a third were needed and came after 500 ms, null
            // comes back and the partial answer is dropped.
            val deadline = System.currentTimeMillis() + timeoutMs
            var answer = ByteArray(0)
            while (true) {
                val left = deadline - System.currentTimeMillis()
                val chunk = (if (left > 0) chunks.poll(left, TimeUnit.MILLISECONDS) else null) ?: return null
                answer += chunk
                if (complete(answer)) return answer
            }
        } finally {
            // Cleared on every exit, so chunks arriving later go to the listener.
            waiting = null
        }
    }

    private fun readLoop(file: RandomAccessFile) {
        val buffer = ByteArray(4096)
        try {
            while (true) {
                val n = file.read(buffer)
                if (n < 0) break
                val chunk = buffer.copyOf(n)
                val request = waiting
                // offer waits up to 200 ms for the request to poll, which covers a request that is
                // still checking complete on the previous chunk.
                if (request == null || !request.offer(chunk, 200, TimeUnit.MILLISECONDS)) {
                    listener?.OnReceiverData(path, chunk)
                }
            }
        } catch (_: IOException) {
        }
    }
}
