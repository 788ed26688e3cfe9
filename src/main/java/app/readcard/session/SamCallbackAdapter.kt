package app.readcard.session

import net.sf.scuba.smartcards.sam.SAMCardService

/**
 * The SAM module's pass-through for SAMCardService: APDUs to the card on the session's reader.
 */
class SamCallbackAdapter(private val session: ReadCardSession) : SAMCardService.Tunnel {
    override fun exchange(apdu: ByteArray): ByteArray = session.cardChannel.exchange(apdu, 1000)
}
