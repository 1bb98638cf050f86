/*
 * Registers, under the spec "protocol27-set-topic-request", the base set-topic encoding using
 * Protocol27UpdateConstraintSerialiser for the constraint.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;

/**
 * Serialiser for {@link SetTopicRequest} objects.
 */
@CommandSerialiser(
    spec = "protocol27-set-topic-request",
    valueType = SetTopicRequest.class)
public final class Protocol27SetTopicRequestSerialiser extends AbstractSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser update constraint serialiser
     */
    public Protocol27SetTopicRequestSerialiser(Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {

        // The base class does all reading and writing with it.
        super(updateConstraintSerialiser);
    }

}
