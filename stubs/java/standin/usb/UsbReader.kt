// Stand-ins for USB HID card readers (devices): each is a UsbDevice with one interface, an in and an
// out endpoint; what the app writes reaches handle(), and what the device answers waits, in 64-byte
// reports, for the app's reads. The tests route UsbDeviceConnection's transfers to transfer().
package standin.usb

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import standin.serial.CardSlot

abstract class UsbReader(vendorId: Int, productId: Int) : CardSlot() {
    val device: UsbDevice = UsbDevice.Builder("/dev/bus/usb/001/%03d".format(ATTACHED.size + 1), vendorId, productId, 0, 0, 0,
        "standin", javaClass.simpleName, "1.0", arrayOf(UsbConfiguration(1, "hid", 0x80, 50).apply {
            setInterfaces(arrayOf(UsbInterface(0, 0, "hid", 3, 0, 0).apply {
                setEndpoints(arrayOf(UsbEndpoint(0x81, 3, 64, 1), UsbEndpoint(0x01, 3, 64, 1)))
            }))
        }), "0001", false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "0001"
    })
    private val reports = LinkedBlockingQueue<ByteArray>()

    init {
        ATTACHED[device.deviceName] = this
    }

    /** One write of the app (a report, or a longer frame). */
    protected abstract fun handle(data: ByteArray)

    /** Queues an answer in 64-byte reports, the last one as long as what is left. */
    protected fun reply(data: ByteArray) {
        for (from in data.indices step 64) reports.offer(data.copyOfRange(from, minOf(data.size, from + 64)))
    }

    /** A transfer on the out endpoint (handled) or the in endpoint (the next report, -1 when none comes in time). */
    fun transfer(out: Boolean, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (out) {
            handle(buffer.copyOfRange(offset, offset + length))
            return length
        }
        val report = nextReport(timeout) ?: return -1
        val n = minOf(report.size, length)
        report.copyInto(buffer, offset, 0, n)
        return n
    }

    /** Waits as bulkTransfer does, until a report comes or the timeout ends; an interrupt is kept for later, not obeyed. */
    private fun nextReport(timeout: Int): ByteArray? {
        val end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeout.toLong())
        var interrupted = false
        try {
            while (true) {
                try {
                    return reports.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)
                } catch (e: InterruptedException) {
                    interrupted = true
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    companion object {
        private val ATTACHED = ConcurrentHashMap<String, UsbReader>()

        fun named(deviceName: String?): UsbReader? = ATTACHED[deviceName]
    }
}

/** The reader board (C216:0102) behind UsbHidDevice: the board firmware's commands and answers in reports. */
class UsbBoard : UsbReader(0xC216, 0x0102) {
    private val firmware = standin.serial.BoardFirmware(this) { reply(it) }

    override fun announce(card: standin.nfc.SimulatedTag) = firmware.announce(card)

    override fun handle(data: ByteArray) = firmware.answer(data)
}

/**
 * The DK reader (0483:572B) behind UsbHidDevicedk: frames [length][00][type][data]; 63 FF / 63 00
 * start and stop finding cards (a card placed is then announced, type 63: 02 ID card, 04 IC card
 * and its UID, 01 CPU card, its UID and ATR); type 6F carries an APDU, answered
 * [length][00][6F][SW1 SW2][data], or, past 59 bytes, type 70 over the frames that follow.
 */
class UsbDk : UsbReader(0x0483, 0x572B) {
    override fun announce(c: standin.nfc.SimulatedTag) {
        val payload = when {
            c is standin.nfc.IdCardTag -> byteArrayOf(0x02)
            c.techs.contains(standin.nfc.SimulatedTag.ISO_DEP) -> byteArrayOf(0x01) + c.uid.copyOf(4) +
                (c.techExtras[c.techs.indexOf(standin.nfc.SimulatedTag.ISO_DEP)]?.getByteArray("histbytes") ?: ByteArray(0))
            else -> byteArrayOf(0x04) + c.uid.copyOf(4)
        }
        reply(byteArrayOf((payload.size + 4).toByte(), 0x00, 0x63, 0x90.toByte(), 0x00) + payload)
    }

    @Synchronized
    override fun handle(data: ByteArray) {
        when {
            data[0] == 0xAA.toByte() -> reply(byteArrayOf(0x04, 0x00, data[2], 0x90.toByte(), 0x00))
            data[2] == 0x63.toByte() -> {
                reply(byteArrayOf(0x04, 0x00, 0x63, 0x90.toByte(), 0x00))
                finding(data[3] == 0xFF.toByte())
            }
            data[2] == 0x6F.toByte() && data[0] > 2 -> {
                val answer = rf(data.copyOfRange(3, (data[0].toInt() and 0xFF) + 1))?.takeIf { it.size >= 2 } ?: hex("6A82")
                val sw = answer.copyOfRange(answer.size - 2, answer.size)
                val body = answer.copyOf(answer.size - 2)
                if (body.size <= 59) {
                    reply(byteArrayOf((body.size + 4).toByte(), 0x00, 0x6F) + sw + body)
                } else {
                    val rest = body.copyOfRange(59, body.size).toList().chunked(62)
                    reply(byteArrayOf(63, rest.size.toByte(), 0x70) + sw + body.copyOf(59))
                    rest.forEachIndexed { i, part ->
                        val last = i == rest.size - 1
                        reply(byteArrayOf((if (last) part.size + 1 else 63).toByte(), (rest.size - 1 - i).toByte()) + part.toByteArray())
                    }
                }
            }
        }
    }
}

/**
 * The XZKJ reader (0483:3022) behind UsbHidDeviceXZKJ: commands framed AA, length, command, XOR;
 * answers framed AA, 2-byte length, body (command, 00 or 01, data), XOR. 31 finds the ID card (its
 * UID), 32 reads its DN, 33 passes an APDU (answered while the card says 90 00), 34 reads a file.
 */
class UsbXzkj : UsbReader(0x0483, 0x3022) {
    @Synchronized
    override fun handle(data: ByteArray) {
        if (data[0] != 0xAA.toByte()) return
        val cmd = data.copyOfRange(2, 2 + (data[1].toInt() and 0xFF))
        val result: ByteArray? = when (cmd[0].toInt()) {
            0x31 -> rf(hex("0036000008"))?.takeIf { ok(it) }?.copyOf(8)
            0x32 -> readFile("6002", 32)
            0x33 -> rf(cmd.copyOfRange(1, cmd.size))?.takeIf { ok(it) }
            0x34 -> CardSlot.ID_FILES[cmd[1].toInt()]?.let { (id, len) -> readFile(id, len) }
            else -> return
        }
        val body = byteArrayOf(cmd[0], if (result == null) 0x01 else 0x00) + (result ?: ByteArray(0))
        reply(byteArrayOf(0xAA.toByte(), (body.size shr 8).toByte(), body.size.toByte()) + body + body.fold(0) { x, b -> x xor b.toInt() }.toByte())
    }
}

/**
 * The ID-card SAM reader (0400:C35A) behind SamUsbDevice: SamFirmware's frames in reports (a
 * frame's report is padded with zeros). checksFingers makes it a module that checks fingers itself.
 */
class UsbSam(samCode: ByteArray? = null, checksFingers: Boolean = false) : UsbReader(0x0400, 0xC35A) {
    val firmware = standin.serial.SamFirmware(this, samCode, checksFingers) { reply(it) }

    override fun handle(data: ByteArray) {
        if (data.size < 7 || !data.copyOf(5).contentEquals(standin.serial.SamFirmware.PREAMBLE)) return
        val length = ((data[5].toInt() and 0xFF) shl 8) or (data[6].toInt() and 0xFF)
        if (length in 1..data.size - 7) firmware.answer(data.copyOfRange(7, 6 + length))
    }
}
