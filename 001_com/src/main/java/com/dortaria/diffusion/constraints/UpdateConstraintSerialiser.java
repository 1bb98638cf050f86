/*
 * Turns each one-byte update-constraint id into the serialiser for that constraint kind. The table
 * of ids 0 to 6 is filled once in the constructor and never changed afterwards. getSerialiser
 * supplies the lookup to the inherited base class.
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
 * Converts {@link UpdateConstraint} objects to and from byte arrays.
 *
 */
@Immutable
@CommandSerialiser(spec = "update-constraint", valueType = UpdateConstraint.class)
public final class UpdateConstraintSerialiser extends AbstractUpdateConstraintSerialiser {

    /**
     * Map of ids against serialisers.
     */
    private final Map<Byte, Serialiser<? extends UpdateConstraint>> idToSerialiser =
        new HashMap<Byte, Serialiser<? extends UpdateConstraint>>(7);

    /**
     * Constructor.
     */
    public UpdateConstraintSerialiser(DataTypes dataTypes) {
        idToSerialiser.put((byte) 0, new UnconstrainedSerialiser());
        // The conjunction serialiser is handed this instance, so it holds a reference to this same
        // id table.
        idToSerialiser.put((byte) 1, new ConjunctionSerialiser(this));
        idToSerialiser.put((byte) 2, new TopicValueConstraintSerialiser());
        idToSerialiser.put((byte) 3, new NoValueSerialiser());
        idToSerialiser.put((byte) 4, new LockedSerialiser());
        idToSerialiser.put((byte) 5, new NoTopicSerialiser());
        // The DataTypes argument is used only here, by the partial-JSON serialiser.
        idToSerialiser.put((byte) 6, new PartialJSONSerialiser(dataTypes));
    }

    @Override
    Serialiser<? extends UpdateConstraint> getSerialiser(byte id) {
        // The byte argument autoboxes to a Byte, so it matches the Byte keys put above. Any id
        // outside 0 to 6 yields null.
        return idToSerialiser.get(id);
    }
}
