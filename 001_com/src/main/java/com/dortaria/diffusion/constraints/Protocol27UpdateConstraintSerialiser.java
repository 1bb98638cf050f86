/*
 * Chooses the serialiser for each kind of update constraint by byte identifier for the protocol 27
 * format. For ids 0 and 2 to 6 it uses the same serialiser classes as the protocol 26 table. It
 * uses a different conjunction serialiser at id 1 and adds disjunction at id 7.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for update constraints for Protocol 27
 */
@Immutable
@CommandSerialiser(spec = "protocol27-update-constraint", valueType = UpdateConstraint.class)
public final class Protocol27UpdateConstraintSerialiser extends AbstractUpdateConstraintSerialiser {

  private final Map<Byte, Serialiser<? extends UpdateConstraint>> idToSerialiser = new HashMap<>(8);

  public Protocol27UpdateConstraintSerialiser(DataTypes dataTypes) {
    idToSerialiser.put((byte) 0, new UnconstrainedSerialiser());
    // Both compound serialisers (ids 1 and 7) are given this, so their sides go through this same
    // table and may nest either kind.
    idToSerialiser.put((byte) 1, new Protocol27ConjunctionSerialiser(this));
    idToSerialiser.put((byte) 2, new Protocol26TopicValueConstraintSerialiser());
    idToSerialiser.put((byte) 3, new NoValueSerialiser());
    idToSerialiser.put((byte) 4, new LockedSerialiser());
    idToSerialiser.put((byte) 5, new NoTopicSerialiser());
    idToSerialiser.put((byte) 6, new Protocol26PartialJSONSerialiser(dataTypes));
    idToSerialiser.put((byte) 7, new Protocol27DisjunctionSerialiser(this));
  }

  @Override
  Serialiser<? extends UpdateConstraint> getSerialiser(final byte id) {
    // Returns null for any id with no entry, such as 8.
    return idToSerialiser.get(id);
  }

}
