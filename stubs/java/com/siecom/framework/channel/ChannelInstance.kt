// Stand-in for the Siecom Bluetooth SDK's channel (com.siecom.framework.channel, a vendor SDK not
// served): the byte stream to the reader connected by SiecomDevice. What the app writes goes to the
// reader; what the reader sends waits here to be read.
package com.siecom.framework.channel

import java.io.ByteArrayOutputStream

object ChannelInstance {
    @JvmStatic
    val channel = Channel()

    /** Reads up to len bytes into buffer, waiting up to timeout ms for some; the count, or 0. */
    @JvmStatic
    fun receiveBytes(buffer: ByteArray, len: Int, timeout: Int): Int {
        val until = System.currentTimeMillis() + timeout
        while (channel.available() == 0 && System.currentTimeMillis() < until) Thread.sleep(5)
        return channel.read(buffer, 0, len)
    }

    class Channel {
        private val incoming = ByteArrayOutputStream()

        /** The connected reader's input, or null when none is connected. */
        @Volatile
        var peer: ((ByteArray) -> Unit)? = null

        fun available(): Int = synchronized(incoming) { incoming.size() }

        fun read(buffer: ByteArray, offset: Int, len: Int): Int = synchronized(incoming) {
            val bytes = incoming.toByteArray()
            val n = minOf(len, bytes.size)
            bytes.copyInto(buffer, offset, 0, n)
            incoming.reset()
            incoming.write(bytes, n, bytes.size - n)
            n
        }

        /** Sends size bytes of data to the reader; the count, or -1 when none is connected. */
        fun write(data: ByteArray, size: Int): Int {
            val to = peer ?: return -1
            to(data.copyOf(size))
            return size
        }

        /** Bytes from the reader. */
        fun deliver(bytes: ByteArray) = synchronized(incoming) { incoming.write(bytes) }

        fun clear() = synchronized(incoming) { incoming.reset() }
    }
}
