/*
 * Reads and writes a value constraint using only its value bytes.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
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
final class TopicValueConstraintSerialiser extends AbstractSerialiser<TopicValueConstraint> {

  @Override
  protected TopicValueConstraint readUnchecked(InputStream in) throws IOException {
    // Only the bytes are in the stream, so every constraint read comes back as IS with type
    // BINARY. A constraint written with any other operator or type loses both here.
    return new TopicValueConstraint(
        UpdateConstraint.Operator.IS,
        ConstraintValueType.BINARY,
        IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
  }

  @Override
  public void write(OutputStream out, TopicValueConstraint value) throws IOException {
    EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(value.getBytes()));
  }

}
