package com.dortaria.diffusion.message;

import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Sent by the server to tell the session it is being closed and must not reconnect. Type 8, with
 * an empty body.
 */
@Immutable
public final class AbortNotificationMessage extends AbstractMessage {

    /**
     * The message type.
     */
    public static final byte TYPE = 8;

    /**
     * The instance.
     */
    public static final AbortNotificationMessage INSTANCE = new AbortNotificationMessage();

    /**
     * Private so INSTANCE is the only one; the parser returns it for every type 8 message.
     */
    private AbortNotificationMessage() {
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
     * Not counted as a billable message, unlike the default cost of 1.
     */
    @Override
    public int billedCost() {
        return 0;
    }

    @Override
    public String toString() {
        return "AbortNotificationMessage";
    }
}
