/*
 * Holds fixed byte sequences and one table as public static constants for other code to read.
 * Nothing here is computed, and the single instance field adds no state because every member is
 * static.
 */
package app.card.task;

/**
 * Holds card related constants.
 */
public final class CardKeys {

    public static final CardKeys instance = new CardKeys();

    public static final byte[] keyPrefixA = new byte[]{
            (byte) 0x05, (byte) 0x00, (byte) 0x63, (byte) 0xFF, (byte) 0x14, (byte) 0x76
    };
    public static final byte[] keyPrefixB = new byte[]{
            (byte) 0x05, (byte) 0x00, (byte) 0x63, (byte) 0x00, (byte) 0x14, (byte) 0x00
    };
    public static final byte[] readerVersionCommand = new byte[]{
            (byte) 0x02, (byte) 0x00, (byte) 0x6E
    };
    public static final byte[] readerSnUnsupported = new byte[]{(byte) 0x00, (byte) 0x6F};
    /**
     * Rows differ in length (two, three, six and six entries), so readers must check each row's
     * length rather than assume a fixed width.
     */
    public static final Integer[][] levelTable = new Integer[][]{
            new Integer[]{0x40, 0xD6},
            new Integer[]{0x40, 0xA0, 0x60},
            new Integer[]{0x40, 0xF0, 0xF0, 0xF0, 0xF0, 0x40},
            new Integer[]{0x40, 0xF0, 0xF0, 0xF0, 0xF0, 0x40}
    };
    public static final byte[] externalAuthKeyA = new byte[]{
            (byte) 0xAA, 0x04, (byte) 0x95, 0x01, 0x14, (byte) 0xD4
    };
    public static final byte[] externalAuthKeyB = new byte[]{
            (byte) 0xAA, 0x04, (byte) 0x95, 0x00, 0x14, (byte) 0xD4
    };
}
