/*
 * Stand-in for the publish/subscribe server: carries the connection response in the first frame.
 * It is not the real server.
 */
package com.dortaria.diffusion.stub.server;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.message.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Stand-in server's frame content with no message type byte: the serialised connection response,
 * which the client reads as the whole payload of the first websocket frame.
 */
@Immutable
final class RawPayloadMessage implements Message {
    private final byte[] payload;

    RawPayloadMessage(byte[] payload) {
        this.payload = payload;
    }

    @Override
    public byte getMessageType() {
        return -1;
    }

    @Override
    public int bodySize() {
        return payload.length;
    }

    @Override
    public void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        buffer.put(payload);
    }

    @Override
    public void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
        out.write(payload);
    }
}
