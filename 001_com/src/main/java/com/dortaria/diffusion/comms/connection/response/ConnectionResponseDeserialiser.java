package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Writes and reads a {@link ConnectionResponse}.
 * <p>
 * Layout, with {@link EncodedDataCodec} primitives: response code byte, protocol version byte, a
 * boolean that is true when a session follows, then for a session: server instance (int64),
 * session value (int64), session token (byte array), ping period (int64) and recovery sequence
 * (int32).
 */
@Immutable
public final class ConnectionResponseDeserialiser implements ByteBufferDeserialiser {

    @Override
    public Object read(ByteBuffer buffer) {
        // Kept so that an incomplete response can be reread from its start once more bytes arrive.
        final int start = buffer.position();
        final BufferInput in = new BufferInput(buffer);
        try {
            final ConnectionResponse response = read(in);
            return response;
        }
        catch (IOException e) {
            // The input ran out, so the response may only be incomplete. The buffer is rewound and
            // more data is asked for instead of failing.
            if (in.exhausted) {
                buffer.position(start);
                return ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA;
            }
            // Any other read failure means the bytes are not a response. The buffer is left where
            // reading stopped.
            return malformed();
        }
        catch (RuntimeException e) {
            // Unchecked failures while decoding are also reported as malformed, so no exception
            // escapes from read.
            return malformed();
        }
    }

    /**
     * A malformed response is reported as a protocol error, which fails the handshake.
     */
    private static ConnectionResponse malformed() {
        // The current version is used because the response's own version byte may not have been
        // read.
        return new ConnectionResponse(ResponseCode.CONNECTION_PROTOCOL_ERROR, ProtocolVersion.CURRENT_VERSION);
    }

    /**
     * Read a response.
     *
     * @param in the input
     * @return the response
     * @throws IOException if the input ends early or is malformed
     */
    public static ConnectionResponse read(InputStream in) throws IOException {
        final ResponseCode code = ResponseCode.fromByte(EncodedDataCodec.readByte(in));
        final ProtocolVersion version = ProtocolVersion.fromByte(EncodedDataCodec.readByte(in));
        // A code or version byte that decodes to null makes the whole response malformed.
        if (code == null || version == null) {
            throw new IOException("Malformed connection response");
        }
        // Without a session nothing more follows, so such a response ends after three encoded
        // values.
        if (!EncodedDataCodec.readBoolean(in)) {
            return new ConnectionResponse(code, version);
        }
        // These reads must follow the order of write exactly, because the format has no field
        // tags.
        final long serverInstance = EncodedDataCodec.readInt64(in);
        final long value = EncodedDataCodec.readInt64(in);
        final byte[] token = EncodedDataCodec.readByteArray(in);
        final long pingPeriod = EncodedDataCodec.readInt64(in);
        final int recoverySequence = EncodedDataCodec.readInt32(in);
        return new ConnectionResponse(
            code,
            version,
            new SessionIdImpl(serverInstance, value),
            new SessionToken(IBytes.toIBytes(token)),
            pingPeriod,
            recoverySequence);
    }

    /**
     * Write a response.
     *
     * @param out the output
     * @param response the response
     * @throws IOException if the output fails
     */
    public static void write(OutputStream out, ConnectionResponse response) throws IOException {
        EncodedDataCodec.writeByte(out, response.getCode().toByte());
        EncodedDataCodec.writeByte(out, response.getProtocolVersion().asByte());
        final InternalSessionId sessionId = response.getSessionId();
        // The session id alone decides whether session fields follow. A response with an id must
        // also have a non-null token.
        EncodedDataCodec.writeBoolean(out, sessionId != null);
        if (sessionId != null) {
            EncodedDataCodec.writeInt64(out, sessionId.getServerInstance());
            EncodedDataCodec.writeInt64(out, sessionId.getValue());
            EncodedDataCodec.writeByteArray(out, response.getSessionToken().toBytes().toByteArrayInternal());
            EncodedDataCodec.writeInt64(out, response.getPingPeriod());
            EncodedDataCodec.writeInt32(out, response.getRecoverySequence());
        }
    }

    /**
     * @param response the response
     * @return the response as bytes
     */
    public static byte[] toBytes(ConnectionResponse response) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            write(out, response);
        }
        catch (IOException e) {
            // Writing to memory is not expected to fail, so the checked exception is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * Reads a buffer, advancing its position, and records whether it ran out.
     */
    private static final class BufferInput extends InputStream {
        private final ByteBuffer buffer;
        /**
         * Set once a read finds no bytes left. This tells a short buffer apart from malformed
         * content.
         */
        private boolean exhausted;

        BufferInput(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        @Override
        public int read() {
            if (!buffer.hasRemaining()) {
                exhausted = true;
                return -1;
            }
            // The mask returns bytes as 0 to 255, keeping -1 for the end of input.
            return buffer.get() & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) {
            // A zero-length read returns 0 even on an empty buffer, as InputStream requires, and
            // does not count as running out.
            if (len == 0) {
                return 0;
            }
            // A read may return fewer bytes than asked for. Only a read that gets nothing marks
            // the input exhausted.
            final int n = Math.min(len, buffer.remaining());
            if (n == 0) {
                exhausted = true;
                return -1;
            }
            buffer.get(b, off, n);
            return n;
        }
    }
}
