package com.dortaria.diffusion.topics.update.update.stream;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;

/**
 * Protocol 27 serialiser for create stream for updates on a path, set value command.
 *
 */
@CommandSerialiser(
    spec = "protocol27-create-update-stream-and-set-request",
    valueType = CreateUpdateStreamAndSetRequest.class
)
public final class Protocol27CreateUpdateStreamAndSetRequestSerialiser
    extends AbstractCreateUpdateStreamAndSetRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser {@link UpdateConstraint} serialiser.
     */
    public Protocol27CreateUpdateStreamAndSetRequestSerialiser(
            Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Same layout as the other variants; only the constraint is encoded with the protocol 27
        // serialiser, under its own spec name.
        super(updateConstraintSerialiser);
    }

}
