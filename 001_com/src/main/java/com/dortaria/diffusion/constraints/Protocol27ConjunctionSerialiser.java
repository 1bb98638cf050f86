/*
 * Writes a conjunction as its left constraint and then its right, each through the full
 * update-constraint serialiser. Either side may therefore be any constraint, including another
 * conjunction, which recurses.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

@Immutable
final class Protocol27ConjunctionSerialiser extends AbstractSerialiser<Conjunction> {

  private final AbstractUpdateConstraintSerialiser theConstraintSerialiser;

  Protocol27ConjunctionSerialiser(
      AbstractUpdateConstraintSerialiser constraintSerialiser) {
    theConstraintSerialiser = constraintSerialiser;
  }

  @Override
  public void write(OutputStream out, Conjunction conjunction) throws IOException {
    theConstraintSerialiser.write(out, conjunction.getLeft());
    theConstraintSerialiser.write(out, conjunction.getRight());
  }

  @Override
  protected Conjunction readUnchecked(InputStream in) throws IOException {
    // Left-to-right argument evaluation makes the first constraint read the left side, matching
    // write.
    return new Conjunction(theConstraintSerialiser.read(in), theConstraintSerialiser.read(in));
  }
}
