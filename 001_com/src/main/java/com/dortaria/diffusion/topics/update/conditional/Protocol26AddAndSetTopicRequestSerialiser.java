/*
 * Registers, under the spec "protocol26-add-and-set-topic-request", the base add-and-set encoding
 * that uses Protocol26UpdateConstraintSerialiser for the constraint field.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

/**
 * Serialiser for {@link AddAndSetTopicRequest} objects.
 */
@CommandSerialiser(
    spec = "protocol26-add-and-set-topic-request",
    valueType = AddAndSetTopicRequest.class)
public final class Protocol26AddAndSetTopicRequestSerialiser extends AbstractAddAndSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser specification serialiser
     * @param updateConstraintSerialiser update constraint serialiser
     */
    public Protocol26AddAndSetTopicRequestSerialiser(
            Protocol14TopicSpecificationSerialiser specificationSerialiser,
            Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Both serialisers go to the base class, which does all reading and writing.
        super(specificationSerialiser, updateConstraintSerialiser);
    }

}
