package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;

/**
 * Protocol 26 serialiser for create stream for updates on a path, set value command.
 *
 */
@CommandSerialiser(
    spec = "protocol26-create-update-stream-and-set-request",
    valueType = CreateUpdateStreamAndSetRequest.class
)
public final class Protocol26CreateUpdateStreamAndSetRequestSerialiser
    extends AbstractCreateUpdateStreamAndSetRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public Protocol26CreateUpdateStreamAndSetRequestSerialiser(
            Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Same layout as the unprefixed serialiser; only the constraint is written in the protocol
        // 26 form, registered under its own spec name.
        super(updateConstraintSerialiser);
    }

}
