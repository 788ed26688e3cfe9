/*
 * Holds fixed command frames, tags and ordered command sequences as shared static arrays for the
 * card reader workflow. Some frames are written out byte by byte, and others are converted from
 * hex text by BytesUtils when the class loads. Four sequences also pull frames from
 * NFcCmd.INSTANCE at that time, so that object must be usable before this class is first touched.
 * The getters hand back the same array objects the fields hold.
 */
package app.nfc.command;

import com.vallerex.constants.NFcCmd;
import com.vallerex.utils.BytesUtils;

/**
 * Builds and holds fixed command frames used by the card reader workflow.
 */
public final class NfcCommands {

    public static final NfcCommands instance = new NfcCommands();

    public static final byte[] ackFrame = new byte[]{(byte) 0x10, 0x02, 0x02};
    public static final byte[] tagOne = new byte[]{(byte) 0x20, 0x01};
    public static final byte[] tagTwo = new byte[]{(byte) 0x20, 0x02};
    public static final byte[] tagThree = new byte[]{(byte) 0x20, 0x03};
    public static final byte[] tagFour = new byte[]{(byte) 0x20, 0x04};
    public static final byte[] tagFive = new byte[]{(byte) 0x20, 0x05};
    public static final byte[] tagRecord11 = new byte[]{(byte) 0x20, 0x06, 0x11};
    public static final byte[] tagRecord12 = new byte[]{(byte) 0x20, 0x06, 0x12};
    public static final byte[] tagRecord13 = new byte[]{(byte) 0x20, 0x06, 0x13};
    public static final byte[] tagRecord21 = new byte[]{(byte) 0x20, 0x06, 0x21};
    public static final byte[] tagAck = new byte[]{(byte) 0x30, 0x01};

    /**
     * Lists the tags in a fixed order and leaves out tagOne, tagFour and tagAck. It reads the
     * fields above it during class initialization, so those fields must stay declared earlier.
     */
    public static final byte[][] tagTable = new byte[][]{
            tagTwo,
            tagThree,
            tagFive,
            tagRecord11,
            tagRecord12,
            tagRecord13,
            tagRecord21
    };

    /**
     * Each of these frames is one shared byte array, so a caller that writes into one changes it
     * for every later send.
     */
    public static final byte[] selectFileA =
            BytesUtils.hexStringToBytes("00A404000E315041592E5359532E444446303100");
    public static final byte[] selectFileB =
            BytesUtils.hexStringToBytes("00A404000E325041592E5359532E444446303100");
    public static final byte[] readRecordA =
            BytesUtils.hexStringToBytes("00B2010C00");
    public static final byte[] selectAidA =
            BytesUtils.hexStringToBytes("00A4040008A00000033301010100");
    public static final byte[] selectAidB =
            BytesUtils.hexStringToBytes("00A4040008A00000033301010200");
    public static final byte[] readRecordB =
            BytesUtils.hexStringToBytes("00B2011400");

    public static final byte[] cmdHeaderA = new byte[]{0x00, (byte) 0xA0};
    public static final byte[] cmdHeaderB = new byte[]{(byte) 0xAA, 0x00, 0x70};
    public static final byte[] cmdReadKeyA = new byte[]{
            (byte) 0xAA, 0x00, 0x63, (byte) 0xFF, 0x14, 0x02
    };
    public static final byte[] cmdReadKeyB = new byte[]{
            (byte) 0xAA, 0x00, 0x63, 0x00, 0x14, 0x02
    };
    public static final byte[] cmdSetRecord = new byte[]{
            (byte) 0xAA, 0x00, 0x72, 0x00, 0x32, 0x00, 0x32, 0x01
    };
    public static final byte[] cmdFetchFile = new byte[]{(byte) 0xAA, 0x00, 0x6F};
    public static final byte[] cmdFetchInfo = new byte[]{(byte) 0xAA, 0x00, 0x79};
    public static final byte[] cmdFetchExtra = new byte[]{(byte) 0xAA, 0x00, (byte) 0x84};
    public static final byte[] cmdGetData1 = new byte[]{
            0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x11
    };
    public static final byte[] cmdGetData2 = new byte[]{
            0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x12
    };
    public static final byte[] cmdInternalAuth = new byte[]{
            (byte) 0x80, (byte) 0xB0, 0x00, 0x00, (byte) 0xA0
    };
    public static final byte[] cmdExternalAuth = new byte[]{
            (byte) 0x80, (byte) 0xB0, 0x00, (byte) 0xA0, 0x60
    };
    public static final byte[] cmdGetRecord1 = new byte[]{
            0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x13
    };
    public static final byte[] cmdGetRecord2 = new byte[]{
            0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x60, 0x21
    };

    /**
     * Each sequence begins with its own selection frame, followed by the frames to send after it.
     * readSeqB uses only frames from this class.
     */
    public static final byte[][] readSeqA = new byte[][]{cmdGetData1, NFcCmd.INSTANCE.getCMD_Read11()};
    public static final byte[][] readSeqB = new byte[][]{cmdGetData2, cmdInternalAuth, cmdExternalAuth};
    /**
     * readSeqC and readSeqD carry the same five NFcCmd frames and differ only in their first
     * element, cmdGetRecord1 versus cmdGetRecord2.
     */
    public static final byte[][] readSeqC = new byte[][]{
            cmdGetRecord1,
            NFcCmd.INSTANCE.getCMD_OneRead(),
            NFcCmd.INSTANCE.getCMD_TwoRead(),
            NFcCmd.INSTANCE.getCMD_ThreeRead(),
            NFcCmd.INSTANCE.getCMD_FourRead(),
            NFcCmd.INSTANCE.getCMD_FiveRead()
    };
    public static final byte[][] readSeqD = new byte[][]{
            cmdGetRecord2,
            NFcCmd.INSTANCE.getCMD_OneRead(),
            NFcCmd.INSTANCE.getCMD_TwoRead(),
            NFcCmd.INSTANCE.getCMD_ThreeRead(),
            NFcCmd.INSTANCE.getCMD_FourRead(),
            NFcCmd.INSTANCE.getCMD_FiveRead()
    };

    /**
     * Orders the four sequences A, B, C, D, so index 0 is readSeqA and index 3 is readSeqD. Code
     * that walks this array by index depends on that order.
     */
    public static final byte[][][] allSeqs = new byte[][][]{
            readSeqA,
            readSeqB,
            readSeqC,
            readSeqD
    };

    /**
     * Returns the stored array itself, not a copy.
     */
    public final byte[] getTag1() {
        return tagOne;
    }
    public final byte[] getTagACK() {
        return tagAck;
    }
}
