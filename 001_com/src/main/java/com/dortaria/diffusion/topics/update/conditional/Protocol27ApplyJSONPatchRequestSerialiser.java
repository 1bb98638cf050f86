/*
 * Registers, under the spec "protocol27-apply-json-patch-request", the base JSON patch encoding
 * with Protocol27UpdateConstraintSerialiser for the constraint.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol27UpdateConstraintSerialiser;

/**
 * Serialiser for {@link ApplyJSONPatchRequest} objects.
 */
@CommandSerialiser(
    spec = "protocol27-apply-json-patch-request",
    valueType = ApplyJSONPatchRequest.class)
public final class Protocol27ApplyJSONPatchRequestSerialiser extends AbstractApplyJSONPatchRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser update constraint serialiser
     */
    public Protocol27ApplyJSONPatchRequestSerialiser(
            Protocol27UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Only the constraint serialiser differs from the other JSON patch serialisers.
        super(updateConstraintSerialiser);
    }
}
