/*
 * An add-topic serialiser annotated with spec "update-stream-add-topic-request". It uses the
 * inherited three-field layout and writes its constraint with the UpdateConstraintSerialiser type.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

/**
 * Serialiser for add topic to update stream command.
 *
 */
@CommandSerialiser(
    spec = "update-stream-add-topic-request",
    valueType = UpdateStreamAddTopicRequest.class
)
public final class UpdateStreamAddTopicRequestSerialiser extends AbstractUpdateStreamAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser specification serialiser
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public UpdateStreamAddTopicRequestSerialiser(
            Protocol14TopicSpecificationSerialiser specificationSerialiser,
            UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Both serialisers are handed to the base class unchanged, and the base class stores them
        // for its final write and readUnchecked.
        super(specificationSerialiser, updateConstraintSerialiser);
    }

}
