package com.dortaria.diffusion.comms.connection;

import net.jcip.annotations.Immutable;

/**
 * The capabilities a client declares when it connects, sent as a single byte of flags.
 */
@Immutable
public final class ConnectionCapabilities {

    /**
     * Flag: the client can decode zlib compressed messages.
     */
    public static final byte ZLIB = 0x01;

    /**
     * Flag: the client uses the unified API.
     */
    public static final byte UNIFIED = 0x02;

    /**
     * No capabilities.
     */
    public static final ConnectionCapabilities NO_CAPABILITIES = new ConnectionCapabilities((byte) 0);

    /**
     * Every capability of a unified API client.
     */
    public static final ConnectionCapabilities UNIFIED_ALL_CAPABILITIES =
        new ConnectionCapabilities((byte) (ZLIB | UNIFIED));

    /**
     * One byte of flag bits; bits other than ZLIB and UNIFIED are kept as given.
     */
    private final byte flags;

    private ConnectionCapabilities(byte flags) {
        this.flags = flags;
    }

    /**
     * @param flags the flags byte, as returned by {@link #asByte()}
     * @return the capabilities
     */
    public static ConnectionCapabilities fromByte(byte flags) {
        // Values 0 and ZLIB | UNIFIED (3) reuse the shared constants; any other byte, such as ZLIB
        // alone (1), gets a new instance. Compare with equals, not ==.
        switch (flags) {
        case 0:
            return NO_CAPABILITIES;
        case ZLIB | UNIFIED:
            return UNIFIED_ALL_CAPABILITIES;
        default:
            return new ConnectionCapabilities(flags);
        }
    }

    /**
     * @return the flags as a byte
     */
    public byte asByte() {
        return flags;
    }

    @Override
    public int hashCode() {
        // The flags byte is the hash, so equal flags give equal hashes.
        return flags;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ConnectionCapabilities && ((ConnectionCapabilities) obj).flags == flags;
    }

    @Override
    public String toString() {
        return "ConnectionCapabilities[" + flags + "]";
    }
}
