package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the {@link Unconstrained} constraint, which has an empty body.
 */
@Immutable
final class UnconstrainedSerialiser extends AbstractSerialiser<Unconstrained> {

    /**
     * The body is empty, so readUnchecked reads nothing back.
     */
    @Override
    public void write(OutputStream out, Unconstrained value) {
        // Nothing beyond the constraint id
    }

    @Override
    protected Unconstrained readUnchecked(InputStream in) {
        // Returns the shared instance and reads nothing, matching the empty body that write
        // produces.
        return Unconstrained.get();
    }
}
