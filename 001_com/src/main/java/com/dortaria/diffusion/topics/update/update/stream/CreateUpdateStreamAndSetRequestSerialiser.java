package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;

/**
 * Serialiser for create stream for updates on a path, set value command.
 *
 */
@CommandSerialiser(
    spec = "create-update-stream-and-set-request",
    valueType = CreateUpdateStreamAndSetRequest.class
)
public final class CreateUpdateStreamAndSetRequestSerialiser
    extends AbstractCreateUpdateStreamAndSetRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public CreateUpdateStreamAndSetRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {
        // The unprefixed spec uses the current UpdateConstraintSerialiser; the protocol 26 and 27
        // classes register the same request with older constraint encodings.
        super(updateConstraintSerialiser);
    }

}
