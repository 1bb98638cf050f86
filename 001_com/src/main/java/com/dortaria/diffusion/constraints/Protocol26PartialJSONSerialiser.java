/*
 * Reads and writes a partial JSON constraint as its pointer-to-condition map, followed by its set
 * of absent pointers. A single condition serialiser, made once and reused, writes each condition
 * in full. Operator and value type therefore survive a round trip, unlike in the bytes-only
 * format.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.datatype.DataTypes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

@Immutable
final class Protocol26PartialJSONSerialiser extends AbstractPartialJSONSerialiser {

  private final PartialJSONConditionSerialiser theConditionSerialiser;

  Protocol26PartialJSONSerialiser(DataTypes dataTypes) {
    super(dataTypes);
    theConditionSerialiser = new PartialJSONConditionSerialiser();
  }

  @Override
  protected UpdateConstraint.PartialJSON readUnchecked(InputStream in) throws IOException {
    // Arguments are evaluated left to right, so the map is read before the set, matching the order
    // used in write.
    return new PartialJSONImpl(
        dataTypes(),
        readMap(
            in,
            AbstractPartialJSONSerialiser::readJSONPointer,
            theConditionSerialiser),
        readCollection(
            in,
            HashSet::new,
            AbstractPartialJSONSerialiser::readJSONPointer));
  }

  @Override
  public void write(OutputStream out, UpdateConstraint.PartialJSON value) throws IOException {
    final PartialJSONImpl valueImpl = (PartialJSONImpl) value;
    writeMap(
        out,
        AbstractPartialJSONSerialiser::writeJSONPointer,
        theConditionSerialiser,
        valueImpl.getWithValues());
    writeCollection(
        out,
        AbstractPartialJSONSerialiser::writeJSONPointer,
        valueImpl.getWithoutValues());
  }
}
