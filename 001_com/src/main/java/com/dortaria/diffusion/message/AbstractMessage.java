package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Base class for messages whose body is written from bytes held by the message.
 */
public abstract class AbstractMessage implements Message {

    private final byte messageType;

    /**
     * Constructor.
     *
     * @param messageType the message type
     */
    protected AbstractMessage(byte messageType) {
        this.messageType = messageType;
    }

    @Override
    public final byte getMessageType() {
        return messageType;
    }

    /**
     * Write the body.
     *
     * @param buffer the buffer
     */
    protected abstract void writeBody(ByteBuffer buffer);

    /**
     * Write the body.
     *
     * @param out the stream
     * @throws IOException if the stream fails
     */
    protected abstract void writeBody(OutputStream out) throws IOException;

    @Override
    public final void write(ByteBuffer buffer, ConnectionInfo connectionInfo) {
        // The type byte goes first, as stored, with no encoding bits added; the buffer needs
        // bodySize() + 1 bytes.
        buffer.put(messageType);
        writeBody(buffer);
    }

    @Override
    public final void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException {
        final int length = bodySize();
        // Big-endian body length. write(int) keeps only the low 8 bits, so shifting alone selects
        // each byte: 300 writes 0, 0, 1, 44. The type byte is not counted.
        out.write(length >>> 24);
        out.write(length >>> 16);
        out.write(length >>> 8);
        out.write(length);
        out.write(messageType);
        writeBody(out);
    }
}
