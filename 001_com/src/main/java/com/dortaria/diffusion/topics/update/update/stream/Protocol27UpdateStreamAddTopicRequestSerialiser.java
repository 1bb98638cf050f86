/*
 * A concrete add-topic serialiser annotated with spec
 * "protocol27-update-stream-add-topic-request". It keeps the inherited path, specification and
 * constraint layout, and chooses a Protocol27UpdateConstraintSerialiser for the trailing
 * constraint.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

/**
 * Protocol 27 serialiser for add topic to update stream command.
 *
 */
@CommandSerialiser(
    spec = "protocol27-update-stream-add-topic-request",
    valueType = UpdateStreamAddTopicRequest.class
)
public final class Protocol27UpdateStreamAddTopicRequestSerialiser
    extends AbstractUpdateStreamAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser specification serialiser
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public Protocol27UpdateStreamAddTopicRequestSerialiser(
            Protocol14TopicSpecificationSerialiser specificationSerialiser,
            Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {

        // The specification serialiser has the same Protocol14 type as in the other add-topic
        // variants, so only the constraint encoding differs.
        super(specificationSerialiser, updateConstraintSerialiser);
    }

}
