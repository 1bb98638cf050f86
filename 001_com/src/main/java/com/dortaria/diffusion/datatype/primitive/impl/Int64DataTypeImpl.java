package com.dortaria.diffusion.datatype.primitive.impl;

import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * The data type of {@link Long} values, serialised as CBOR. A null value is written as the CBOR null.
 */
@Immutable
public final class Int64DataTypeImpl extends AbstractDataType<Long, ArrayIBytes> {

    /**
     * The CBOR encoding of null.
     */
    private static final byte CBOR_NULL = (byte) 0xf6;

    /**
     * Constructor.
     */
    public Int64DataTypeImpl() {
        super(
            "int64",
            Long.class,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            Int64DataTypeImpl::encode,
            Int64DataTypeImpl::decode,
            Collections.emptyMap(),
            true);
    }

    /**
     * Every Long, and null, is valid.
     */
    @Override
    public void validate(Long value) {
        // Nothing to check
    }

    private static ArrayIBytes encode(Long value) {
        // The capacity is only a starting size, and the stream grows as needed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        if (value == null) {
            // A single 0xf6 byte stands for null, and decode checks for it before calling the
            // codec.
            out.write(CBOR_NULL);
        }
        else {
            try {
                CborCodec.encodeInteger(out, value);
            }
            catch (IOException e) {
                // A ByteArrayOutputStream does not fail.
                throw new AssertionError(e);
            }
        }
        return ArrayIBytes.toArrayIBytes(out.toByteArray());
    }

    private static Long decode(ArrayIBytes value) {
        final byte[] bytes = value.bytes();
        final int offset = value.offset();
        final int length = value.length();
        // Only a value of exactly one 0xf6 byte is null; any other value goes to the codec.
        if (length == 1 && bytes[offset] == CBOR_NULL) {
            return null;
        }
        try {
            // The top three bits of the first byte are the CBOR major type: 0 for an unsigned
            // integer and 1 for a negative one.
            final long result = CborCodec.decodeInteger(bytes, offset, length);
            // An unsigned value above Long.MAX_VALUE, or a negative one below Long.MIN_VALUE, decodes
            // with the wrong sign.
            if ((result < 0) != ((bytes[offset] & 0b11100000) != 0)) {
                // For example an unsigned 2^64 - 1 held in a long is -1, which is negative while
                // the major type is 0.
                throw new InvalidDataException("int64 value out of range");
            }
            return result;
        }
        catch (IOException | IndexOutOfBoundsException e) {
            // Short or malformed input can surface as an index error, so both kinds are reported
            // as invalid data.
            throw new InvalidDataException("Invalid int64 value: " + e.getMessage(), e);
        }
    }
}
