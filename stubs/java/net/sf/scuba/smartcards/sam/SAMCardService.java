// Stand-in for net.sf.scuba.smartcards.sam.SAMCardService (scuba-smartcards has no sam package): a
// CardService whose APDUs go to the contactless card through an ID-card SAM module's tunnel; made
// with a Context, it uses the USB SAM reader's pass-through.
package net.sf.scuba.smartcards.sam;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

public class SAMCardService extends CardService {
    /** The SAM's pass-through: an APDU to the card, the card's answer (empty when none). */
    public interface Tunnel {
        byte[] exchange(byte[] apdu);
    }

    private final Tunnel tunnel;
    private boolean open;

    public SAMCardService(Tunnel tunnel) {
        this.tunnel = tunnel;
    }

    public SAMCardService(android.content.Context context) {
        this(apdu -> com.vallerex.local.sam.usb.SamUsbDevice.getInit().sendAPDUWithReturn(apdu, 1000));
    }

    @Override public void open() { open = true; }

    @Override public boolean isOpen() { return open; }

    @Override
    public ResponseAPDU transmit(CommandAPDU command) throws CardServiceException {
        byte[] answer = tunnel.exchange(command.getBytes());
        if (answer == null || answer.length < 2) throw new CardServiceException("卡片无响应");
        return new ResponseAPDU(answer);
    }

    @Override public byte[] getATR() { return new byte[0]; }

    @Override public void close() { open = false; }

    @Override public boolean isConnectionLost(Exception e) { return false; }
}
