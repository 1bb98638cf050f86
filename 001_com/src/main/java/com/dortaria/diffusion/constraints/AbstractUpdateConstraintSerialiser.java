/*
 * Serialises any update constraint as a one-byte type id followed by a body written by a per-type
 * serialiser, which subclasses supply through getSerialiser. Reading mirrors this: the id byte is
 * read first and selects the serialiser that reads the rest. So the id must be written before the
 * body, and both sides must map ids to serialisers the same way.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Abstract functionality for serialising Update Constraints.
 *
 */
@Immutable
public abstract class AbstractUpdateConstraintSerialiser extends AbstractSerialiser<UpdateConstraint> {

    @Override
    protected final UpdateConstraint readUnchecked(final InputStream in) throws IOException {
        final Byte id = EncodedDataCodec.readByte(in);

        final Serialiser<? extends UpdateConstraint> serialiser = getSerialiser(id);

        // An id with no serialiser means the stream holds a constraint type this side cannot
        // decode, so reading stops here instead of misreading the body.
        if (serialiser == null) {
            throw new IOException("Unknown constraint type");
        }

        return serialiser.read(in);
    }

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public final void write(final OutputStream out, final UpdateConstraint value) throws IOException {
        // The id comes from the Constraint base class, so the value must be a Constraint. The raw
        // Serialiser type lets the value be written without knowing its concrete class.
        final Byte id = ((Constraint) value).getId();
        final Serialiser serialiser = getSerialiser(id);
        // The id is written before the body so that readUnchecked can pick the matching
        // serialiser.
        EncodedDataCodec.writeByte(out, id);
        serialiser.write(out, value);
    }

    /**
     * Get the update constraint serialiser for the given type of update constraint.
     *
     * @param id The constraint type.
     * @return The serialiser for the constraint.
     */
    abstract Serialiser<? extends UpdateConstraint> getSerialiser(byte id);

}
