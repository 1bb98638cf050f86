package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;

/**
 * Protocol 27 serialiser for create stream for updates on a path command.
 *
 */
@CommandSerialiser(
    spec = "protocol27-create-update-stream-request",
    valueType = CreateUpdateStreamRequest.class
)
public final class Protocol27CreateUpdateStreamRequestSerialiser extends AbstractCreateUpdateStreamRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public Protocol27CreateUpdateStreamRequestSerialiser(
            Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Same path and type layout; only the constraint uses the protocol 27 encoding, registered
        // under a separate spec name.
        super(updateConstraintSerialiser);
    }

}
