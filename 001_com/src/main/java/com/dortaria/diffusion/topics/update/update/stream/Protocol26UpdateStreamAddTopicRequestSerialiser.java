/*
 * A concrete add-topic serialiser annotated with spec
 * "protocol26-update-stream-add-topic-request". It keeps the inherited path, specification and
 * constraint layout, and writes the constraint with a Protocol26UpdateConstraintSerialiser.
 */
package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

/**
 * Protocol 26 serialiser for add topic to update stream command.
 *
 */
@CommandSerialiser(
    spec = "protocol26-update-stream-add-topic-request",
    valueType = UpdateStreamAddTopicRequest.class
)
public final class Protocol26UpdateStreamAddTopicRequestSerialiser
    extends AbstractUpdateStreamAddTopicRequestSerialiser {

    /**
     * Constructor.
     *
     * @param specificationSerialiser specification serialiser
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public Protocol26UpdateStreamAddTopicRequestSerialiser(
            Protocol14TopicSpecificationSerialiser specificationSerialiser,
            Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Both serialisers go straight to the base class, which holds them in final fields and
        // uses them for every write and read.
        super(specificationSerialiser, updateConstraintSerialiser);
    }

}
