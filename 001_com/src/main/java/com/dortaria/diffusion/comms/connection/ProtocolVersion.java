package com.dortaria.diffusion.comms.connection;

/**
 * The versions of the client/server protocol.
 */
public enum ProtocolVersion {
    /**
     * Stands for every byte value below 9. Its stored value 0 is only a placeholder and does not
     * round-trip through fromByte.
     */
    UNKNOWN_EARLY_VERSION(0),

    PROTOCOL_9_VERSION(9),
    PROTOCOL_10_VERSION(10),
    PROTOCOL_11_VERSION(11),
    PROTOCOL_12_VERSION(12),
    PROTOCOL_13_VERSION(13),
    PROTOCOL_14_VERSION(14),
    PROTOCOL_15_VERSION(15),
    PROTOCOL_16_VERSION(16),
    PROTOCOL_17_VERSION(17),
    PROTOCOL_18_VERSION(18),
    PROTOCOL_19_VERSION(19),
    PROTOCOL_20_VERSION(20),
    PROTOCOL_21_VERSION(21),
    PROTOCOL_22_VERSION(22),
    PROTOCOL_23_VERSION(23),
    PROTOCOL_24_VERSION(24),
    PROTOCOL_25_VERSION(25),
    PROTOCOL_26_VERSION(26),
    PROTOCOL_27_VERSION(27),
    PROTOCOL_28_VERSION(28),

    /**
     * Stands for every value beyond the newest known version. 0x7F is the largest positive byte,
     * so it compares later than every real version.
     */
    UNKNOWN_LATER_VERSION(0x7F);

    /**
     * The current version of the protocol supported by both the server and client
     */
    public static final ProtocolVersion CURRENT_VERSION = PROTOCOL_28_VERSION;

    /**
     * The byte value associated with the version
     */
    private byte value;

    /**
     * Constructor
     *
     * @param version protocol version
     */
    ProtocolVersion(int version) {
        // Narrowed to a byte; every constant here fits in 0 to 0x7F, so comparisons stay positive.
        value = (byte) version;
    }

    /**
     * @return the byte value associated with the version
     */
    public byte asByte() {
        return value;
    }

    /**
     * Indicates that {@code this} is lesser than the specified version
     *
     * @param other the version to compare
     * @return {@code true} if {@code this} is lesser than {@code other}
     */
    public boolean isEarlierThan(ProtocolVersion other) {
        return value < other.value;
    }

    /**
     * Indicates that {@code this} is greater than the specified version
     *
     * @param other the version to compare
     * @return {@code true} if {@code this} is greater than {@code other}
     */
    public boolean isLaterThan(ProtocolVersion other) {
        return value > other.value;
    }

    /**
     * Indicates that {@code this} is at the same as or a later version than the
     * specified version. Simply the inverse of {@link #isEarlierThan(ProtocolVersion)}.
     *
     * @param other the version to compare
     * @return {@code true} if {@code this} is at least as late as {@code other}
     */

    public boolean isAtLeast(ProtocolVersion other) {
        // Equality counts as at least, so isAtLeast(this) is always true.
        return !isEarlierThan(other);

    }

    /**
     * @param asciiDigit the version as a decimal ASCII string
     * @return the protocol version
     */
    public static ProtocolVersion fromASCII(String asciiDigit) {
        // Byte.parseByte throws NumberFormatException for non-numeric text or values above 127.
        return fromByte(Byte.parseByte(asciiDigit));
    }

    /**
     * @param protocol the byte code
     * @return the protocol version
     */
    public static ProtocolVersion fromByte(byte protocol) {
        // The byte is widened without sign, so negative bytes become 128 to 255 and map to
        // UNKNOWN_LATER_VERSION. For example, byte 12 gives offset 3, which is
        // PROTOCOL_12_VERSION.
        int asInt = (protocol & 0xFF) - PROTOCOL_9_VERSION.value;
        if (asInt < 0) {
            return UNKNOWN_EARLY_VERSION;
        } else if (asInt >= FROM_OFFSET_BYTE.length) {
            return UNKNOWN_LATER_VERSION;
        } else {
            // This array must list every version from 9 upward with no gaps, in order; a new
            // version needs an entry here as well as a constant.
            return FROM_OFFSET_BYTE[asInt];
        }
    }

    /**
     * This array is indexed by the protocol version byte code offset by the earliest available version number.
     * All codes below the earliest are mapped to the UNKNOWN_EARLY protocol version.
     * All codes above the last entry are mapped to the UNKNOWN_LATER protocol version.
     */
    private static final ProtocolVersion[] FROM_OFFSET_BYTE = {
        PROTOCOL_9_VERSION,
        PROTOCOL_10_VERSION,
        PROTOCOL_11_VERSION,
        PROTOCOL_12_VERSION,
        PROTOCOL_13_VERSION,
        PROTOCOL_14_VERSION,
        PROTOCOL_15_VERSION,
        PROTOCOL_16_VERSION,
        PROTOCOL_17_VERSION,
        PROTOCOL_18_VERSION,
        PROTOCOL_19_VERSION,
        PROTOCOL_20_VERSION,
        PROTOCOL_21_VERSION,
        PROTOCOL_22_VERSION,
        PROTOCOL_23_VERSION,
        PROTOCOL_24_VERSION,
        PROTOCOL_25_VERSION,
        PROTOCOL_26_VERSION,
        PROTOCOL_27_VERSION,
        PROTOCOL_28_VERSION,
    };
}
