/*
 * Registers, under the spec "set-topic-request", the base set-topic encoding with
 * UpdateConstraintSerialiser for the constraint.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;

/**
 * Serialiser for {@link SetTopicRequest} objects.
 */
@CommandSerialiser(
    spec = "set-topic-request",
    valueType = SetTopicRequest.class)
public final class SetTopicRequestSerialiser extends AbstractSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser update constraint serialiser
     */
    public SetTopicRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {

        // The base class does all reading and writing with it.
        super(updateConstraintSerialiser);
    }

}
