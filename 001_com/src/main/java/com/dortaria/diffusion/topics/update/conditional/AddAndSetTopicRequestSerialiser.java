/*
 * Registers, under the command serialiser spec "add-and-set-topic-request", the base add-and-set
 * encoding that uses UpdateConstraintSerialiser for the constraint field.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

/**
 * Serialiser for {@link AddAndSetTopicRequest} objects.
 */
@CommandSerialiser(
    spec = "add-and-set-topic-request",
    valueType = AddAndSetTopicRequest.class)
public final class AddAndSetTopicRequestSerialiser extends AbstractAddAndSetTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser specification serialiser
     * @param updateConstraintSerialiser update constraint serialiser
     */
    public AddAndSetTopicRequestSerialiser(
            Protocol14TopicSpecificationSerialiser specificationSerialiser,
            UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Both serialisers go to the base class, which owns all reading and writing.
        super(specificationSerialiser, updateConstraintSerialiser);
    }

}
