package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for services that carry no value: writes nothing and reads {@code null}.
 */
@Immutable
public final class NullSerialiser extends AbstractSerialiser<Void> {

    /**
     * The value is ignored; Void allows only null.
     */
    @Override
    public void write(OutputStream out, Void value) {
        // Nothing to write
    }

    @Override
    protected Void readUnchecked(InputStream in) {
        // Consumes no bytes, so the next read starts where this one began.
        return null;
    }
}
