/*
 * Encodes a session id as its server instance followed by its value, both 64-bit integers, and
 * decodes the pair in the same order into a SessionIdImpl.
 */
package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serialiser of {@link InternalSessionId}: the server instance, then the
 * value, each as a varint-encoded 64-bit value.
 */
@CommandSerialiser(spec = "session-id", valueType = InternalSessionId.class)
public final class SessionIdSerialiser extends AbstractSerialiser<InternalSessionId> {

    @Override
    public void write(OutputStream out, InternalSessionId value) throws IOException {
        // The instance must be written first and then the value, because readUnchecked reads them
        // in that order.
        EncodedDataCodec.writeInt64(out, value.getServerInstance());
        EncodedDataCodec.writeInt64(out, value.getValue());
    }

    @Override
    protected InternalSessionId readUnchecked(InputStream in) throws IOException {
        final long serverInstance = EncodedDataCodec.readInt64(in);
        final long value = EncodedDataCodec.readInt64(in);
        // Any InternalSessionId that is written comes back as a SessionIdImpl, whatever its class
        // was.
        return new SessionIdImpl(serverInstance, value);
    }
}
