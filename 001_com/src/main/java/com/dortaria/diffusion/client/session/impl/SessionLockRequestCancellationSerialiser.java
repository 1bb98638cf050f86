/*
 * Reads and writes a cancellation of a session lock request as the lock name followed by the
 * request id, read back in the same order.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser for {@link SessionLockRequestCancellation}: lock name (string) and requestId (int64).
 */
@CommandSerialiser(spec = "session-lock-request-cancellation", valueType = SessionLockRequestCancellation.class)
public final class SessionLockRequestCancellationSerialiser extends AbstractSerialiser<SessionLockRequestCancellation> {

    @Override
    public void write(OutputStream out, SessionLockRequestCancellation value) throws IOException {
        EncodedDataCodec.writeString(out, value.getLockName());
        // The id is written as a 64-bit value, so any long round-trips unchanged. No scope is
        // sent, unlike the lock request itself.
        EncodedDataCodec.writeInt64(out, value.getRequestId());
    }

    @Override
    protected SessionLockRequestCancellation readUnchecked(InputStream in) throws IOException {
        final String lockName = EncodedDataCodec.readString(in);
        final long requestId = EncodedDataCodec.readInt64(in);
        // The fields must be read in the order written; reading the id before the name would
        // misparse the stream.
        return new SessionLockRequestCancellation(lockName, requestId);
    }
}
