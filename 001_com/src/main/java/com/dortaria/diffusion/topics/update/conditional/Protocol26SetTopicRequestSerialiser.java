/*
 * Registers, under the spec "protocol26-set-topic-request", the base set-topic encoding using
 * Protocol26UpdateConstraintSerialiser for the constraint.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;

/**
 * Serialiser for {@link SetTopicRequest} objects.
 */
@CommandSerialiser(
    spec = "protocol26-set-topic-request",
    valueType = SetTopicRequest.class)
public final class Protocol26SetTopicRequestSerialiser extends AbstractSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser update constraint serialiser
     */
    public Protocol26SetTopicRequestSerialiser(Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {

        // The base class does all reading and writing with it.
        super(updateConstraintSerialiser);
    }

}
