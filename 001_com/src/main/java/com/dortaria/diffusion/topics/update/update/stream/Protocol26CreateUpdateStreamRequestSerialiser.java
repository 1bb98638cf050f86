package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;

/**
 * Protocol 26 serialiser for create stream for updates on a path command.
 *
 */
@CommandSerialiser(
    spec = "protocol26-create-update-stream-request",
    valueType = CreateUpdateStreamRequest.class
)
public final class Protocol26CreateUpdateStreamRequestSerialiser extends AbstractCreateUpdateStreamRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public Protocol26CreateUpdateStreamRequestSerialiser(
            Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Same path and type layout; only the constraint uses the protocol 26 encoding, under a
        // separate spec name.
        super(updateConstraintSerialiser);
    }

}
