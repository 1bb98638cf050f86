package com.dortaria.diffusion.message;

/**
 * The encoding of a message body, carried in the top 2 bits of the type byte; the low 6 bits hold
 * the message type. Encoding {@link #NONE} (0) is a plain body; {@link #ZLIB} (1) is a body
 * compressed with zlib.
 */
public final class MessageEncoding {

    /** No encoding. */
    public static final byte NONE = 0;
    /** Zlib compressed body. */
    public static final byte ZLIB = 1;

    private MessageEncoding() {
    }

    /**
     * @param typeAndEncoding the type byte as sent
     * @return the message type
     */
    public static byte extractMessageType(byte typeAndEncoding) {
        // Keeps the low 6 bits, so 0x44 gives type 4.
        return (byte) (typeAndEncoding & 0x3F);
    }

    /**
     * @param typeAndEncoding the type byte as sent
     * @return the encoding
     */
    public static byte extractMessageEncoding(byte typeAndEncoding) {
        // The mask drops sign-extension bits: 0x44 gives encoding 1, and 0xC4 gives 3 rather than
        // -1.
        return (byte) ((typeAndEncoding >> 6) & 0x03);
    }
}
