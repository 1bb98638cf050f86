/*
 * Reads and writes session lock acquisitions as three encoded fields in a fixed order: name,
 * sequence, scope. Both methods must keep that order the same.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link SessionLockAcquisition}: lock name (string), sequence (int64) and scope ordinal (byte).
 */
@CommandSerialiser(spec = "session-lock-acquisition", valueType = SessionLockAcquisition.class)
public final class SessionLockAcquisitionSerialiser extends AbstractSerialiser<SessionLockAcquisition> {

    @Override
    public void write(OutputStream out, SessionLockAcquisition value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getSequence());
        // Only the scope's position in the enum is written. The constant order of SessionLockScope
        // must therefore match on both ends: renaming a constant changes nothing, but reordering
        // changes the meaning.
        EncodedDataCodec.writeByte(out, (byte) value.getScope().ordinal());
    }

    @Override
    protected SessionLockAcquisition readUnchecked(InputStream in) throws IOException {
        final String lockName = EncodedDataCodec.readString(in);
        final long sequence = EncodedDataCodec.readInt64(in);
        // The byte read is used directly as an index into values(), so a value outside the enum's
        // range throws ArrayIndexOutOfBoundsException.
        final Session.SessionLockScope scope = Session.SessionLockScope.values()[EncodedDataCodec.readByte(in)];
        return new SessionLockAcquisition(lockName, sequence, scope);
    }
}
