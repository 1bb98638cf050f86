package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.message.Message;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Handler for reading and writing WebSocket frames carrying messages.
 */
@Immutable
public final class WebSocketFrameCodec
        extends AbstractWebSocketFrameCodec<Object, Message, DeserialisationException> {

    /**
     * Constructor.
     *
     * @param delegate The delegate used to deserialise frame payloads.
     * @param maximumMessageSize the maximum allowed message size.
     * @param isClient Whether this is client connection.
     */
    public WebSocketFrameCodec(
        final ByteBufferDeserialiser delegate,
        final int maximumMessageSize,
        final boolean isClient) {
        // The second argument of the read function is ignored. Frame payloads are passed only as
        // the buffer to the delegate's read.
        super(
            (b, c) -> delegate.read(b),
            maximumMessageSize,
            isClient);

    }

    @Override
    protected Object discarded() {
        // Sentinel that the channel decodes as a consumed frame to skip, not as a message.
        return ByteBufferDeserialiser.DeserialisationResult.DISCARDED;
    }

    @Override
    protected Object insufficientData() {
        // Sentinel telling the channel to stop reading and wait for more bytes.
        return ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA;
    }

    @Override
    protected void writeMessage(
            ByteBuffer out,
            Message v,
            ConnectionInfo connectionInfo) {
        v.write(out, connectionInfo);
    }
}
