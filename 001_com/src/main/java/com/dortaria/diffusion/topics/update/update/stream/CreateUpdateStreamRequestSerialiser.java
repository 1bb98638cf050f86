package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;

/**
 * Serialiser for create stream for updates on a path command.
 *
 */
@CommandSerialiser(
    spec = "create-update-stream-request",
    valueType = CreateUpdateStreamRequest.class
)
public final class CreateUpdateStreamRequestSerialiser extends AbstractCreateUpdateStreamRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public CreateUpdateStreamRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The unprefixed spec pairs this request with the current UpdateConstraintSerialiser; the
        // versioned classes differ only in the constraint serialiser.
        super(updateConstraintSerialiser);
    }

}
