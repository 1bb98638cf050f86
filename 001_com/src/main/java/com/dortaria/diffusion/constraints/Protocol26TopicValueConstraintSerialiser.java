/*
 * Writes a value constraint as an operator byte, a value type byte and then the value as a byte
 * array. It reads the same three fields back in the same order, so operator and type are kept.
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
 * A class to serialise {@link TopicValueConstraint}s
 */
@Immutable
final class Protocol26TopicValueConstraintSerialiser extends AbstractSerialiser<TopicValueConstraint> {

  @Override
  protected TopicValueConstraint readUnchecked(InputStream in) throws IOException {
    // Constructor arguments are evaluated left to right, so the operator byte is read first, just
    // as write puts it first. Reordering either side would misread the stream.
    return new TopicValueConstraint(
        OperatorConvertor.fromByte(EncodedDataCodec.readByte(in)),
        ConstraintValueType.fromByte(EncodedDataCodec.readByte(in)),
        IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
  }

  @Override
  public void write(OutputStream out, TopicValueConstraint value) throws IOException {
    EncodedDataCodec.writeByte(out, OperatorConvertor.toByte(value.getOperator()));
    EncodedDataCodec.writeByte(out, ConstraintValueType.toByte(value.getValueType()));
    EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(value.getBytes()));
  }

}
