/*
 * Chooses the serialiser for each kind of update constraint by its byte identifier, using ids 0 to
 * 6 for the protocol 26 format. The conjunction entry calls back into this table for its parts.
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
 * A class to serialise constraints
 */
@Immutable
@CommandSerialiser(spec = "protocol26-update-constraint", valueType = UpdateConstraint.class)
public final class Protocol26UpdateConstraintSerialiser extends AbstractUpdateConstraintSerialiser {

  /**
   * Filled once in the constructor and only read afterwards.
   */
  private final Map<Byte, Serialiser<? extends UpdateConstraint>> idToSerialiser = new HashMap<>(7);

  public Protocol26UpdateConstraintSerialiser(DataTypes dataTypes) {
    idToSerialiser.put((byte) 0, new UnconstrainedSerialiser());
    // The conjunction serialiser is given this, so its nested constraints are written and read
    // through the same identifier table.
    idToSerialiser.put((byte) 1, new ConjunctionSerialiser(this));
    idToSerialiser.put((byte) 2, new Protocol26TopicValueConstraintSerialiser());
    idToSerialiser.put((byte) 3, new NoValueSerialiser());
    idToSerialiser.put((byte) 4, new LockedSerialiser());
    idToSerialiser.put((byte) 5, new NoTopicSerialiser());
    idToSerialiser.put((byte) 6, new Protocol26PartialJSONSerialiser(dataTypes));
  }

  @Override
  Serialiser<? extends UpdateConstraint> getSerialiser(final byte id) {
    // Returns null for any id with no entry, such as 7.
    return idToSerialiser.get(id);
  }

}
