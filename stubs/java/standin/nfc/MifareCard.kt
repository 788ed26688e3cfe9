// Stand-in for a MIFARE Classic 1K card (a device): 16 sectors of 4 blocks, key A / key B
// authentication per sector, block reads and writes, as the framework's MifareClassic sends them.
package standin.nfc

import android.os.Bundle

class MifareCard(uid: ByteArray) : SimulatedTag(uid) {
    override val techs = intArrayOf(NFC_A, MIFARE_CLASSIC)
    override val techExtras = arrayOf<Bundle?>(nfcAExtras(0x08), null)

    val blocks = Array(64) { ByteArray(16) }
    private var authenticatedSector = -1

    init {
        for (sector in 0 until 16) setKeys(sector, DEFAULT_KEY, DEFAULT_KEY)
    }

    /** Sets a sector's keys, as a card issuer does. */
    fun setKeys(sector: Int, keyA: ByteArray, keyB: ByteArray) {
        val trailer = blocks[sector * 4 + 3]
        System.arraycopy(keyA, 0, trailer, 0, 6)
        byteArrayOf(0xFF.toByte(), 0x07, 0x80.toByte(), 0x69).copyInto(trailer, 6)
        System.arraycopy(keyB, 0, trailer, 10, 6)
    }

    /** The three data blocks of a sector. */
    fun sectorData(sector: Int): ByteArray = blocks[sector * 4] + blocks[sector * 4 + 1] + blocks[sector * 4 + 2]

    fun writeSectorData(sector: Int, data: ByteArray) {
        for (i in 0 until 3) data.copyInto(blocks[sector * 4 + i], 0, i * 16, i * 16 + 16)
    }

    override fun answer(command: ByteArray): ByteArray? {
        val block = command.getOrNull(1)?.toInt()?.and(0xFF) ?: return null
        if (block >= 64) return null
        val sector = block / 4
        return when (command[0].toInt() and 0xFF) {
            0x60, 0x61 -> {
                val trailer = blocks[sector * 4 + 3]
                val key = if (command[0].toInt() and 0xFF == 0x60) trailer.copyOfRange(0, 6) else trailer.copyOfRange(10, 16)
                authenticatedSector = if (command.size == 12 && key.contentEquals(command.copyOfRange(6, 12))) sector else -1
                if (authenticatedSector == sector) ByteArray(0) else null
            }
            0x30 -> if (authenticatedSector == sector) blocks[block].copyOf() else null
            0xA0 -> if (authenticatedSector == sector && command.size == 18) {
                command.copyInto(blocks[block], 0, 2, 18)
                ByteArray(0)
            } else null
            else -> null
        }
    }

    companion object {
        val DEFAULT_KEY = ByteArray(6) { 0xFF.toByte() }
    }
}
