/*
 * Writes and reads JSON patch requests as the path string, the patch string, then the constraint
 * through the supplied constraint serialiser. Reading follows the same order, so any new field has
 * to be added at the same position in both methods. Concrete subclasses choose the constraint
 * serialiser and thereby the constraint encoding.
 */
package com.dortaria.diffusion.topics.update.conditional;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.constraints.AbstractUpdateConstraintSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ApplyJSONPatchRequest} objects.
 *
 */
@Immutable
abstract class AbstractApplyJSONPatchRequestSerialiser extends AbstractSerialiser<ApplyJSONPatchRequest> {

    /**
     * The only varying part of the encoding; supplied by the concrete subclass through the
     * constructor.
     */
    private final Serialiser<UpdateConstraint> theUpdateConstraintSerialiser;

    /**
     * Constructor.
     *
     * @param updateConstraintSerialiser update constraint serialiser
     */
    /* package */AbstractApplyJSONPatchRequestSerialiser(AbstractUpdateConstraintSerialiser updateConstraintSerialiser) {

        theUpdateConstraintSerialiser = updateConstraintSerialiser;
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.io.serialisation.Writer#write(java.io.
     * OutputStream, java.lang.Object)
     */
    @Override
    public final void write(OutputStream out, ApplyJSONPatchRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getPath());
        EncodedDataCodec.writeString(out, value.getPatch());
        // The constraint comes last, so it must also be read last in readUnchecked.
        theUpdateConstraintSerialiser.write(out, value.getConstraint());
    }

    /* (non-Javadoc)
     * @see
     * com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser
     * #readUnchecked(java.io.InputStream)
     */
    @Override
    protected final ApplyJSONPatchRequest readUnchecked(InputStream in) throws IOException {
        final String path = EncodedDataCodec.readString(in);
        final String patch = EncodedDataCodec.readString(in);
        final UpdateConstraint constraint = theUpdateConstraintSerialiser.read(in);
        return new ApplyJSONPatchRequest(path, patch, constraint);
    }
}
