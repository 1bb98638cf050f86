/*
 * Encodes Boolean values to a stream and decodes them back, delegating both directions to
 * EncodedDataCodec; it has no fields and an implicit public no-argument constructor, so
 * SerialisationContext can create and share one instance.
 */
package com.dortaria.diffusion.io.serialisation.common;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for booleans: one byte, 0 or 1.
 */
@Immutable
public final class BooleanSerialiser extends AbstractSerialiser<Boolean> {

    @Override
    public void write(OutputStream out, Boolean value) throws IOException {
        EncodedDataCodec.writeBoolean(out, value);
    }

    /**
     * Called through AbstractSerialiser.read, which reports any runtime exception thrown here as
     * an IOException.
     */
    @Override
    protected Boolean readUnchecked(InputStream in) throws IOException {
        return EncodedDataCodec.readBoolean(in);
    }
}
