package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.io.bytes.IBytesOutputStream;

import net.jcip.annotations.Immutable;

/**
 * Writes the edits of a binary delta in CBOR, as {@link BinaryDeltaImpl} reads them: a match is two unsigned
 * integers (start and length), an insert is a byte string.
 */
@Immutable
final class BinaryDeltaSerialiser {

    private static final int UNSIGNED_INTEGER = 0;
    /**
     * CBOR major type 2, a byte string, in the top three bits of the head byte; UNSIGNED_INTEGER
     * is major type 0.
     */
    private static final int BYTE_STRING = 0b01000000;

    private BinaryDeltaSerialiser() {
        // Static methods only
    }

    /**
     * Write a match of a range of the old value.
     */
    static void writeMatch(IBytesOutputStream out, int start, int length) {
        // Start is written before length, and the reader takes the first integer as the start.
        writeHeader(out, UNSIGNED_INTEGER, start);
        writeHeader(out, UNSIGNED_INTEGER, length);
    }

    /**
     * Write an insert of a range of an array.
     */
    static void writeInsert(IBytesOutputStream out, byte[] bytes, int offset, int length) {
        // The head carries the byte count, so the bytes follow with no terminator.
        writeHeader(out, BYTE_STRING, length);
        out.write(bytes, offset, length);
    }

    /**
     * Writes a CBOR head in its shortest form. Values are never negative and fit in 4 bytes.
     */
    private static void writeHeader(IBytesOutputStream out, int majorType, int value) {
        // Values below 24 fit in the head byte itself, while 24, 25 and 26 mark 1, 2 or 4
        // following bytes. For example an unsigned 300 is written as 0x19 0x01 0x2c.
        if (value < 24) {
            out.write(majorType | value);
        }
        else if (value <= 0xff) {
            out.write(majorType | 24);
            out.write(value);
        }
        else if (value <= 0xffff) {
            out.write(majorType | 25);
            out.write(value >> 8);
            out.write(value);
        }
        else {
            out.write(majorType | 26);
            out.write(value >> 24);
            out.write(value >> 16);
            out.write(value >> 8);
            out.write(value);
        }
    }
}
