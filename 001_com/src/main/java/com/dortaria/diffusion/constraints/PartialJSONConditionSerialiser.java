/*
 * Encodes one partial-JSON condition as an operator byte, then a value-type byte, then a byte
 * array holding the encoded value. Decoding reads the same three fields in the same order, using
 * OperatorConvertor and ConstraintValueType for the two codes.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link PartialJSONImpl.JSONCondition}.
 *
 */
@Immutable
final class PartialJSONConditionSerialiser extends AbstractSerialiser<PartialJSONImpl.JSONCondition> {

    @Override
    public void write(final OutputStream out, final PartialJSONImpl.JSONCondition condition) throws IOException {
        EncodedDataCodec.writeByte(out, OperatorConvertor.toByte(condition.getOperator()));
        EncodedDataCodec.writeByte(out, ConstraintValueType.toByte(condition.getValueType()));

        // The value bytes are copied into a plain array for writing, and reading turns the array
        // back with IBytes.toIBytes.
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(condition.getBytes()));
    }

    @Override
    protected PartialJSONImpl.JSONCondition readUnchecked(final InputStream in) throws IOException {
        // Java evaluates arguments left to right, so the three reads happen in the same order
        // write produced the fields.
        return new PartialJSONImpl.JSONCondition(
            OperatorConvertor.fromByte(EncodedDataCodec.readByte(in)),
            ConstraintValueType.fromByte(EncodedDataCodec.readByte(in)),
            IBytes.toIBytes(EncodedDataCodec.readByteArray(in))
        );
    }
}
