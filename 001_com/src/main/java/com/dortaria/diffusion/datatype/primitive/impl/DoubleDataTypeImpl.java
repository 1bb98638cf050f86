/*
 * Converts Double values to and from CBOR bytes, writing null as the single CBOR null byte. encode
 * writes into a byte buffer through CborCodec and wraps the result as ArrayIBytes; decode
 * recognises the null byte itself and passes any other range to CborCodec. Decode failures reach
 * the caller as InvalidDataException.
 */
package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * The data type of {@link Double} values, serialised as CBOR. A null value is written as the CBOR null.
 */
@Immutable
public final class DoubleDataTypeImpl extends AbstractDataType<Double, ArrayIBytes> {

    /**
     * The CBOR encoding of null.
     */
    private static final byte CBOR_NULL = (byte) 0xf6;

    /**
     * Constructor.
     */
    public DoubleDataTypeImpl() {
        super(
            "double",
            Double.class,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            DoubleDataTypeImpl::encode,
            DoubleDataTypeImpl::decode,
            Collections.emptyMap(),
            true);
    }

    /**
     * Every Double, and null, is valid.
     */
    @Override
    public void validate(Double value) {
        // Nothing to check
    }

    private static ArrayIBytes encode(Double value) {
        // 16 is only the starting capacity.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        // Null does not reach CborCodec; it becomes the one byte that decode checks for.
        if (value == null) {
            out.write(CBOR_NULL);
        }
        else {
            try {
                CborCodec.encodeDouble(out, value);
            }
            catch (IOException e) {
                // A ByteArrayOutputStream does not fail.
                throw new AssertionError(e);
            }
        }
        return ArrayIBytes.toArrayIBytes(out.toByteArray());
    }

    private static Double decode(ArrayIBytes value) {
        final byte[] bytes = value.bytes();
        final int offset = value.offset();
        final int length = value.length();
        // Only a range of exactly one byte equal to CBOR_NULL means null; a longer range that
        // starts with that byte is passed to decodeDouble.
        if (length == 1 && bytes[offset] == CBOR_NULL) {
            return null;
        }
        try {
            return CborCodec.decodeDouble(bytes, offset, length);
        }
        catch (IOException | IndexOutOfBoundsException e) {
            throw new InvalidDataException("Invalid double value: " + e.getMessage(), e);
        }
    }
}
