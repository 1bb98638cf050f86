/*
 * Registers, under the spec "apply-json-patch-request", the base JSON patch encoding with
 * UpdateConstraintSerialiser for the constraint.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.constraints.UpdateConstraintSerialiser;

/**
 * Serialiser for {@link ApplyJSONPatchRequest} objects.
 */
@CommandSerialiser(
    spec = "apply-json-patch-request",
    valueType = ApplyJSONPatchRequest.class)
public final class ApplyJSONPatchRequestSerialiser extends AbstractApplyJSONPatchRequestSerialiser {

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser update constraint serialiser
     */
    public ApplyJSONPatchRequestSerialiser(UpdateConstraintSerialiser updateConstraintSerialiser) {

        // The base class performs all reading and writing with this constraint serialiser.
        super(updateConstraintSerialiser);
    }
}
