// Stand-ins for the devices behind a serial port (a reader board, a DK reader, an ID-card SAM
// module): a pseudo-terminal pair made at run time by socat; the app opens `path`, the device
// stand-in the other end.
package standin.serial

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files

abstract class SerialDevice : CardSlot(), AutoCloseable {
    private val dir: File = Files.createTempDirectory("serial").toFile()
    /** The device file the app opens. */
    val path: String = File(dir, "tty").absolutePath
    private val end = File(dir, "device")
    private val socat = ProcessBuilder("socat", "pty,link=$path,raw,echo=0", "pty,link=${end.absolutePath},raw,echo=0")
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    protected val port: RandomAccessFile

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

    protected fun send(bytes: ByteArray) = synchronized(port) { port.write(bytes) }

    override fun close() {
        try { port.close() } catch (_: Exception) { }
        socat.destroy()
        dir.deleteRecursively()
    }
}
