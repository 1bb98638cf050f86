/*
 * Writes and reads a Locked constraint body as the lock name string followed by its sequence as a
 * 64-bit integer, with no constraint id of its own.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for the {@link Locked} constraint: the lock name (string) then the lock sequence
 * (int64).
 */
@Immutable
final class LockedSerialiser extends AbstractSerialiser<Locked> {

    @Override
    public void write(OutputStream out, Locked value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getSequence());
    }

    @Override
    protected Locked readUnchecked(InputStream in) throws IOException {
        // Reads must follow the written order: the name first, then the sequence.
        final String name = EncodedDataCodec.readString(in);
        return new Locked(name, EncodedDataCodec.readInt64(in));
    }
}
