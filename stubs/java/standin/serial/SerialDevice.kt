// Stand-ins for the devices behind a serial port (a reader board, a DK reader, an ID-card SAM
// module): a pseudo-terminal pair made at run time by socat; the app opens `path`, the device
// stand-in the other end. A card is placed on the device with place() and read over its APDUs.
package standin.serial

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import standin.nfc.IdCardKeys
import standin.nfc.IdCardTag
import standin.nfc.SimulatedTag

abstract class SerialDevice : AutoCloseable {
    private val dir: File = Files.createTempDirectory("serial").toFile()
    /** The device file the app opens. */
    val path: String = File(dir, "tty").absolutePath
    private val end = File(dir, "device")
    private val socat = ProcessBuilder("socat", "pty,link=$path,raw,echo=0", "pty,link=${end.absolutePath},raw,echo=0")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    protected val port: RandomAccessFile

    /** The card on the reader, or null. */
    @Volatile
    var card: SimulatedTag? = null
        private set

    init {
        val until = System.currentTimeMillis() + 5000
        while (!(File(path).exists() && end.exists())) {
            check(System.currentTimeMillis() < until && socat.isAlive) { "socat made no pseudo-terminal" }
            Thread.sleep(10)
        }
        port = RandomAccessFile(end, "rw")
        Thread({ try { serve() } catch (_: Exception) { } }, javaClass.simpleName).apply { isDaemon = true }.start()
    }

    /** Answers the app's frames until the line closes. */
    protected abstract fun serve()

    open fun place(card: SimulatedTag?) {
        this.card = card
    }

    protected fun send(bytes: ByteArray) = synchronized(port) { port.write(bytes) }

    /** The card's answer to one APDU (data and status word), or null when there is no card or no answer. */
    protected fun rf(apdu: ByteArray): ByteArray? {
        val c = card ?: return null
        val answer = c.answer(apdu) ?: return null
        return if (c is IdCardTag) answer.copyOf(answer.size - 1) else answer
    }

    protected fun ok(answer: ByteArray?) = answer != null && answer.size >= 2 &&
            answer[answer.size - 2] == 0x90.toByte() && answer[answer.size - 1].toInt() == 0

    /** An ID card file read whole (select, then reads of up to 240 bytes). */
    protected fun readFile(id: String, length: Int): ByteArray? {
        if (!ok(rf(hex("00A4000002$id")))) return null
        var data = ByteArray(0)
        while (data.size < length) {
            val n = minOf(240, length - data.size)
            val part = rf(hex("80B0%04X%02X".format(data.size, n)))
            if (!ok(part)) return null
            data += part!!.copyOf(part.size - 2)
        }
        return data
    }

    /** What a SAM does: reads the DN, authenticates to the card with the card key, and opens its files. */
    protected fun openIdCard(): Boolean {
        val dn = readFile("6002", 32) ?: return false
        val challenge = rf(hex("0084000008"))?.takeIf { ok(it) } ?: return false
        val mac = IdCardKeys.hmac(IdCardKeys.cardKey(dn), IdCardKeys.EXTERNAL + challenge.copyOf(8)).copyOf(8)
        return ok(rf(hex("0082000008") + mac))
    }

    override fun close() {
        try { port.close() } catch (_: Exception) { }
        socat.destroy()
        dir.deleteRecursively()
    }

    companion object {
        fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
