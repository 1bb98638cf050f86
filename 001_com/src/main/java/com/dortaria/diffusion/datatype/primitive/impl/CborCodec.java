package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.internal.SupplierFromBytes;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Utility to encode and decode CBOR bytes representing integer, float and
 * text values.
 */
@Immutable
public final class CborCodec {
    private CborCodec() {
        // prevent instantiation
    }

    /**
     * Writes a double to {@code output}.
     *
     * @param out the stream to write to.
     * @param value the double value to encode.
     * @throws IOException from {@code out}.
     */
    public static void encodeDouble(
        final OutputStream out,
        final double value)
        throws IOException {
        // Raw bits keep NaN payloads unchanged. The 8 bytes are written most significant first, as
        // CBOR requires.
        final long l = Double.doubleToRawLongBits(value);
        // Major type 7, additional info = 27, indicating that a float64
        // follows.
        out.write((byte) 0xfb);
        out.write((byte) (l >> 56));
        out.write((byte) (l >> 48));
        out.write((byte) (l >> 40));
        out.write((byte) (l >> 32));
        out.write((byte) (l >> 24));
        out.write((byte) (l >> 16));
        out.write((byte) (l >> 8));
        out.write((byte) l);
    }

    /**
     * Decodes a double encoded in CBOR.
     *
     * @param bytes the bytes representing the double.
     *
     * @return the decoded value.
     *
     * @throws IOException if {@code bytes} does not correspond to a CBOR-encoded
     *  double.
     */
    public static double decodeDouble(
        final byte[] bytes)
        throws IOException {
        return decodeDouble(
            bytes,
            0,
            bytes.length);
    }

    /**
     * Decodes a double encoded in CBOR.
     *
     * @param bytes the bytes representing the double.
     * @param offset of the double within {@code bytes}.
     * @param length of the double within {@code bytes}.
     *
     * @return the decoded value.
     *
     * @throws IOException if {@code bytes} does not correspond to a CBOR-encoded
     *  double.
     */
    public static double decodeDouble(
        final byte[] bytes,
        final int offset,
        final int length)
        throws IOException {
        // One type byte plus 8 payload bytes.
        if (length != 9) {
            throw new IOException(
                "Invalid double encoding. Expected 9 bytes, got " + length);
        }
        if (bytes[offset] != (byte) 0xfb) {
            throw new IOException(
                "Invalid double encoding. Type byte: " + bytes[offset]);
        }
        // Reads the 8 bytes after the type byte, big-endian.
        final long l = decodeUint64LengthUnchecked(bytes, offset);
        return Double.longBitsToDouble(l);
    }

    /**
     * Writes a string to {@code output}.
     *
     * @param out the stream to write to.
     * @param value the string value to encode.
     *
     * @throws IOException from {@code out}.
     */
    public static void encodeString(
        final OutputStream out,
        final String value)
        throws IOException {
        // The header carries the length in UTF-8 bytes, not chars, under major type 3 (0b011 in
        // the top three bits).
        final int length = FastEncoder.utf8Length(value);
        encodeInteger(
            out,
            length,
            (byte) 0b01100000);
        FastEncoder.utf8Encode(value, out);
    }

    /**
     * Decodes a string encoded in CBOR.
     *
     * @param bytes the bytes representing the string.
     *
     * @return the decoded value.
     *
     * @throws IOException if {@code bytes} does not correspond to a CBOR-encoded
     *  string.
     */
    public static String decodeString(
        final byte[] bytes)
        throws IOException {
        return decodeString(
            bytes,
            0,
            bytes.length,
            CharsetUtils::bytesUTF8ToString);
    }

    /**
     * Decodes a string encoded in CBOR.
     *
     * @param bytes the bytes representing the string.
     * @param offset of the string within {@code bytes}.
     * @param length of the string within {@code bytes}.
     * @param fn converts the UTF-8 bytes to the result.
     *
     * @return the decoded value.
     *
     * @throws IOException if {@code bytes} does not correspond to a CBOR-encoded
     *  string.
     */
    public static <R> R decodeString(
        final byte[] bytes,
        final int offset,
        final int length,
        final SupplierFromBytes<R> fn)
        throws IOException {

        if (length < 1) {
            throw new IOException("Empty bytes");
        }

        final byte b = bytes[offset];
        // The top three bits are the major type; 0b011 is a text string.
        final byte typePrefix = (byte) (b & 0b11100000);
        if (typePrefix != (byte) 0b01100000) {
            throw new IOException("Non-text CBOR type byte: " + b);
        }

        final byte additionalInformation = (byte) (b & 0b00011111);
        final int utf8Offset;
        final int utf8Length;

        // Values 0 to 23 are the length itself; 24, 25 and 26 are followed by a 1, 2 or 4 byte
        // length. 27 and 31 are rejected. For example, "abc" is 0x63 followed by 3 bytes, with
        // utf8Offset 1.
        if (additionalInformation < 24) {
            // 1 byte
            utf8Offset = 1;
            utf8Length = additionalInformation;
        }
        else if (additionalInformation == 24) {
            // 2 bytes
            utf8Offset = 2;
            checkAtLeast(2, bytes);
            utf8Length = decodeUint8LengthUnchecked(bytes, offset);
        }
        else if (additionalInformation == 25) {
            // 3 bytes
            utf8Offset = 3;
            checkAtLeast(3, bytes);
            utf8Length = decodeUint16LengthUnchecked(bytes, offset);
        }
        else if (additionalInformation == 26) {
            // 5 bytes
            utf8Offset = 5;
            checkAtLeast(5, bytes);
            utf8Length = decodeUint32LengthUnchecked(bytes, offset);
        }
        else {
            throw new IOException("Invalid CBOR type byte: " + b);
        }

        // The text must fill the rest of the given range exactly; trailing bytes are rejected.
        if (utf8Length != length - utf8Offset) {
            throw new IOException(
                "Received " + length +
                    " bytes, with type code " + bytes[0] +
                    " implying text length of " + (bytes.length - utf8Offset) +
                    " but encoded text length is " + utf8Length);
        }
        return fn.get(bytes, offset + utf8Offset, utf8Length);
    }

    /**
     * Writes a integer to {@code output}.
     *
     * @param out the stream to write to.
     * @param value the int value to encode.
     * @throws IOException from {@code out}.
     */
    public static void encodeInteger(
        final OutputStream out,
        final long value)
        throws IOException {
        // CBOR major type 1 stores -1 - n. For example, -500 becomes 499, encoded as 0x39 0x01
        // 0xF3. Long.MIN_VALUE maps to Long.MAX_VALUE without overflow.
        if (value < 0) {
            encodeInteger(
                out,
                -value - 1,
                (byte) 0b00100000);
        }
        else {
            encodeInteger(
                out,
                value,
                (byte) 0);
        }
    }

    private static void encodeInteger(
        final OutputStream out,
        final long i,
        final int marker)
        throws IOException {
        // Always picks the shortest form: 23 becomes 0x17, while 24 becomes 0x18 0x18.
        if (i < 24) {
            out.write((byte) (marker + i));
        }
        else if (i <= 255) {
            encodeUint8(out, i, marker);
        }
        else if (i <= 65535) {
            encodeUint16(out, i, marker);
        }
        else if (i <= 4294967295L) {
            encodeUint32(out, i, marker);
        }
        else {
            encodeUinit64(out, i, marker);
        }
    }

    private static void encodeUint8(
        final OutputStream out,
        final long i,
        final int marker)
        throws IOException {
        out.write((byte) (marker + 24));
        out.write((byte) i);
    }

    private static void encodeUint16(
        final OutputStream out,
        final long i,
        final int marker)
        throws IOException {
        out.write((byte) (marker + 25));
        out.write((byte) (i >> 8));
        out.write((byte) i);
    }

    private static void encodeUint32(
        final OutputStream out,
        final long i,
        final int marker)
        throws IOException {
        out.write((byte) (marker + 26));
        out.write((byte) (i >> 24));
        out.write((byte) (i >> 16));
        out.write((byte) (i >> 8));
        out.write((byte) i);
    }

    private static void encodeUinit64(
        final OutputStream out,
        final long i,
        final int marker)
        throws IOException {
        out.write((byte) (marker + 27));
        out.write((byte) (i >> 56));
        out.write((byte) (i >> 48));
        out.write((byte) (i >> 40));
        out.write((byte) (i >> 32));
        out.write((byte) (i >> 24));
        out.write((byte) (i >> 16));
        out.write((byte) (i >> 8));
        out.write((byte) i);
    }

    /**
     * Decodes a integer encoded in CBOR.
     * Caution: does not check the integer has valid value, as on the wire it
     * could represent uint64 values that do not fit an int64.
     *
     * @param bytes the bytes representing the integer.
     *
     * @return the decoded value.
     *
     * @throws IOException if {@code bytes} does not correspond to a CBOR-encoded
     *  integer.
     */
    public static long decodeInteger(
        final byte[] bytes)
        throws IOException {
        return decodeInteger(
            bytes,
            0,
            bytes.length);
    }

    /**
     * Decodes a integer encoded in CBOR.
     * Caution: does not check the integer has valid value, as on the wire it
     * could represent uint64 values that do not fit an int64.
     *
     * @param bytes the bytes representing the integer.
     * @param offset of the integer within {@code bytes}.
     * @param length of the integer within {@code bytes}.
     *
     * @return the decoded value.
     *
     * @throws IOException if {@code bytes} does not correspond to a CBOR-encoded
     *  integer.
     */
    public static long decodeInteger(
        final byte[] bytes,
        int offset,
        int length)
        throws IOException {
        if (length < 1) {
            throw new IOException("Empty bytes");
        }
        // The major type is checked later, in toSigned.
        final byte b = bytes[offset];
        final byte additionalInformation = (byte) (b & 0b00011111);
        if (additionalInformation < 24) {
            // Every form must fill the given length exactly.
            checkLength(length, 1);
            return toSigned(b, additionalInformation);
        }
        if (additionalInformation == 24) {
            return decodeUint8(
                bytes,
                offset,
                length);
        }
        if (additionalInformation == 25) {
            return decodeUint16(
                bytes,
                offset,
                length);
        }
        if (additionalInformation == 26) {
            return decodeUint32(
                bytes,
                offset,
                length);
        }
        if (additionalInformation == 27) {
            return decodeUint64(
                bytes,
                offset,
                length);
        }
        // Additional information values 28 to 31 are not integers.
        throw new IOException("Invalid CBOR type byte: " + b);
    }

    private static long decodeUint8(
        final byte[] bytes,
        final int offset,
        final int length)
        throws IOException {
        checkLength(length, 2);
        return toSigned(
            bytes[offset],
            decodeUint8LengthUnchecked(bytes, offset));
    }

    /**
     * The "Unchecked" readers assume the caller has verified the length; they perform no bounds
     * check.
     */
    private static int decodeUint8LengthUnchecked(
        final byte[] bytes,
        final int offset) {
        return unsignedShiftInt(bytes[offset + 1], 0);
    }

    private static long decodeUint16(
        final byte[] bytes,
        final int offset, final int length)
        throws IOException {
        checkLength(length, 3);
        return toSigned(
            bytes[offset],
            decodeUint16LengthUnchecked(bytes, offset));
    }

    private static int decodeUint16LengthUnchecked(
        final byte[] bytes,
        final int offset) {
        // Big-endian, as CBOR requires.
        return unsignedShiftInt(bytes[offset + 1], 8) +
            unsignedShiftInt(bytes[offset + 2], 0);
    }

    private static long decodeUint32(
        final byte[] bytes,
        final int offset,
        final int length)
        throws IOException {
        checkLength(length, 5);
        return toSigned(
            bytes[offset],
            decodeUint32LengthUnchecked(bytes, offset) & 0xffffffffL);
    }

    private static int decodeUint32LengthUnchecked(
        final byte[] bytes,
        final int offset) {
        return unsignedShiftInt(bytes[offset + 1], 24) +
            unsignedShiftInt(bytes[offset + 2], 16) +
            unsignedShiftInt(bytes[offset + 3], 8) +
            unsignedShiftInt(bytes[offset + 4], 0);
    }

    private static long decodeUint64(
        final byte[] bytes,
        final int offset,
        final int length)
        throws IOException {
        checkLength(length, 9);
        return toSigned(
            bytes[offset],
            decodeUint64LengthUnchecked(bytes, offset));
    }

    /**
     * A uint64 above Long.MAX_VALUE comes out negative; see the caution on decodeInteger.
     */
    private static long decodeUint64LengthUnchecked(
        final byte[] bytes,
        final int offset) {
        return
            unsignedShiftLong(bytes[offset + 1], 56) +
            unsignedShiftLong(bytes[offset + 2], 48) +
            unsignedShiftLong(bytes[offset + 3], 40) +
            unsignedShiftLong(bytes[offset + 4], 32) +
            unsignedShiftLong(bytes[offset + 5], 24) +
            unsignedShiftLong(bytes[offset + 6], 16) +
            unsignedShiftLong(bytes[offset + 7], 8) +
            unsignedShiftLong(bytes[offset + 8], 0);
    }

    private static int unsignedShiftInt(
        byte b,
        int bits) {
        // The mask stops the sign of the byte from extending into the result.
        final int u = b & 0xff;
        return u << bits;
    }

    private static long unsignedShiftLong(byte b, int bits) {
        final long u = b & 0xff;
        return u << bits;
    }

    private static void checkLength(int length, int expected) throws IOException {
        if (expected != length) {
            throw new IOException(
                "Expected " + expected + " bytes but received " + length + " bytes");
        }
    }

    private static void checkAtLeast(int wanted, byte[] bytes)
        throws IOException {
        // Throws when bytes holds fewer than wanted bytes.
        if (wanted > bytes.length) {
            throw new IOException(
                "Expected at least " + wanted + " bytes but received " + bytes.length + " bytes");
        }
    }

    /**
     * Major type 0 is returned as is; major type 1 gives -1 - v. For example, 0x20 decodes to -1.
     */
    private static long toSigned(byte b, long v) throws IOException {
        final byte typePrefix = (byte) (b & 0b11100000);
        if (typePrefix == 0) {
            return v;
        }
        if (typePrefix == (byte) 0b00100000) {
            return -1 - v;
        }
        throw new IOException("Non-integer CBOR type byte: " + b);
    }

}
