/*
 * Reads and writes a session lock request as lock name, request id and scope, in that order. The
 * layout matches the acquisition serialiser, except that the long field is a request id rather
 * than a sequence.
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
 * Serialiser for {@link SessionLockRequest}: lock name (string), requestId (int64) and scope ordinal (byte).
 */
@CommandSerialiser(spec = "session-lock-request", valueType = SessionLockRequest.class)
public final class SessionLockRequestSerialiser extends AbstractSerialiser<SessionLockRequest> {

    @Override
    public void write(OutputStream out, SessionLockRequest value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        EncodedDataCodec.writeInt64(out, value.getRequestId());
        // The scope travels as its enum ordinal cast to a byte. Reading indexes values() with that
        // byte, so both ends need the same constant order, and an out-of-range byte throws
        // ArrayIndexOutOfBoundsException.
        EncodedDataCodec.writeByte(out, (byte) value.getScope().ordinal());
    }

    @Override
    protected SessionLockRequest readUnchecked(InputStream in) throws IOException {
        final String lockName = EncodedDataCodec.readString(in);
        final long requestId = EncodedDataCodec.readInt64(in);
        final Session.SessionLockScope scope = Session.SessionLockScope.values()[EncodedDataCodec.readByte(in)];
        return new SessionLockRequest(lockName, requestId, scope);
    }
}
