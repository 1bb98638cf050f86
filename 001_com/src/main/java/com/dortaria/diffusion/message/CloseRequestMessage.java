package com.dortaria.diffusion.message;

import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Sent by a session to ask the server to close it; the server then closes the connection. Type 9,
 * with an empty body.
 */
@Immutable
public final class CloseRequestMessage extends AbstractMessage {

    /**
     * The message type.
     */
    public static final byte TYPE = 9;

    /**
     * The instance.
     */
    public static final CloseRequestMessage INSTANCE = new CloseRequestMessage();

    /**
     * Private so INSTANCE is the only one; the parser returns it for every type 9 message.
     */
    private CloseRequestMessage() {
        super(TYPE);
    }

    @Override
    public int bodySize() {
        return 0;
    }

    @Override
    protected void writeBody(ByteBuffer buffer) {
    }

    @Override
    protected void writeBody(OutputStream out) {
    }

    /**
     * A close request is not billed, unlike the default cost of 1.
     */
    @Override
    public int billedCost() {
        return 0;
    }

    @Override
    public String toString() {
        return "CloseRequestMessage";
    }
}
