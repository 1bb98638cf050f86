/*
 * Converts String values to and from CBOR bytes, writing null as the single CBOR null byte. encode
 * writes into a byte buffer through CborCodec and wraps the result as ArrayIBytes; decode
 * recognises the null byte itself and passes any other range to CborCodec. Decode failures reach
 * the caller as InvalidDataException.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * The data type of {@link String} values, serialised as CBOR. A null value is written as the CBOR null.
 */
@Immutable
public final class StringDataTypeImpl extends AbstractDataType<String, ArrayIBytes> {

    /**
     * The CBOR encoding of null.
     */
    private static final byte CBOR_NULL = (byte) 0xf6;

    /**
     * Constructor.
     */
    public StringDataTypeImpl() {
        super(
            "string",
            String.class,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            StringDataTypeImpl::encode,
            StringDataTypeImpl::decode,
            Collections.emptyMap(),
            true);
    }

    /**
     * Every String, and null, is valid.
     */
    @Override
    public void validate(String value) {
        // Nothing to check
    }

    private static ArrayIBytes encode(String value) {
        // 16 is only the starting capacity; longer strings make the buffer grow.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        // Null does not reach CborCodec; it becomes the one byte that decode checks for, while the
        // empty string goes through encodeString.
        if (value == null) {
            out.write(CBOR_NULL);
        }
        else {
            try {
                CborCodec.encodeString(out, value);
            }
            catch (IOException e) {
                // A ByteArrayOutputStream does not fail.
                throw new AssertionError(e);
            }
        }
        return ArrayIBytes.toArrayIBytes(out.toByteArray());
    }

    private static String decode(ArrayIBytes value) {
        final byte[] bytes = value.bytes();
        final int offset = value.offset();
        final int length = value.length();
        // Only a range of exactly one byte equal to CBOR_NULL means null; a longer range that
        // starts with that byte is passed to decodeString.
        if (length == 1 && bytes[offset] == CBOR_NULL) {
            return null;
        }
        try {
            // CharsetUtils::bytesUTF8ToString is the conversion function handed to decodeString.
            return CborCodec.decodeString(bytes, offset, length, CharsetUtils::bytesUTF8ToString);
        }
        catch (IOException | IndexOutOfBoundsException e) {
            throw new InvalidDataException("Invalid string value: " + e.getMessage(), e);
        }
    }
}
