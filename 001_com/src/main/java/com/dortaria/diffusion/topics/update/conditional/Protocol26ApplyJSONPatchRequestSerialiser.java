/*
 * Registers, under the spec "protocol26-apply-json-patch-request", the base JSON patch encoding
 * with Protocol26UpdateConstraintSerialiser for the constraint.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.Protocol26UpdateConstraintSerialiser;

/**
 * Serialiser for {@link ApplyJSONPatchRequest} objects.
 */
@CommandSerialiser(
    spec = "protocol26-apply-json-patch-request",
    valueType = ApplyJSONPatchRequest.class)
public final class Protocol26ApplyJSONPatchRequestSerialiser extends AbstractApplyJSONPatchRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser update constraint serialiser
     */
    public Protocol26ApplyJSONPatchRequestSerialiser(
            Protocol26UpdateConstraintSerialiser updateConstraintSerialiser) {

        // Only the constraint serialiser differs from the other JSON patch serialisers.
        super(updateConstraintSerialiser);
    }
}
