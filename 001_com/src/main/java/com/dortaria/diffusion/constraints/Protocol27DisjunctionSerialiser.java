/*
 * Writes a disjunction as its left constraint and then its right, each through the full
 * update-constraint serialiser. Either side may therefore be any kind of constraint, nested
 * disjunctions included.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for disjunction
 */
@Immutable
final class Protocol27DisjunctionSerialiser extends AbstractSerialiser<Disjunction> {

  private final AbstractUpdateConstraintSerialiser theConstraintSerialiser;

  Protocol27DisjunctionSerialiser(
      AbstractUpdateConstraintSerialiser constraintSerialiser) {
    theConstraintSerialiser = constraintSerialiser;
  }

  @Override
  public void write(OutputStream out, Disjunction disjunction) throws IOException {
    theConstraintSerialiser.write(out, disjunction.getLeft());
    theConstraintSerialiser.write(out, disjunction.getRight());
  }

  @Override
  protected Disjunction readUnchecked(InputStream in) throws IOException {
    // Arguments are evaluated left to right, so the first constraint read becomes the left side,
    // as write emits it first.
    return new Disjunction(theConstraintSerialiser.read(in), theConstraintSerialiser.read(in));
  }
}
