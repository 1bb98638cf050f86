/*
 * Binds one network channel to the message channel base class, so the same object both writes
 * messages and handles reads from that channel. getChannel supplies the channel that the base
 * class writes to and closes. Read-side callbacks feed the base close paths: an orderly close task
 * first closes inbound, while read errors close at once. Inbound thread affinity is taken from the
 * current listener.
 */
package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.websocket.MaxMessageSizeException;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

/**
 * Message channel that also handles reads from its network channel.
 *
 */
public abstract class ReadChannelHandlerMessageChannel
        extends MessageChannelImpl
        implements ReadChannelHandler {

    private static final Logger LOG =
            I18nLogger.getLogger(ReadChannelHandlerMessageChannel.class);

    private final NetworkChannel channel;

    /**
     * Constructor.
     *
     * @param channel the network channel to read from and write to
     * @param connectionInfo the connection information
     * @param outputBufferSize the size of the output buffer used for the channel
     * @param multiplexerClient the client for networking operations on the multiplexer thread.
     * @param messageChannelListener the network event listener
     */
    protected ReadChannelHandlerMessageChannel(
            NetworkChannel channel,
            ConnectionInfo connectionInfo,
            int outputBufferSize,
            MessageChannelMultiplexerClient multiplexerClient,
            MessageChannelListener messageChannelListener) {

        super(
                connectionInfo,
                outputBufferSize,
                multiplexerClient,
                messageChannelListener);

        this.channel = channel;
    }

    @Override
    public final NetworkChannel getChannel() {
        return channel;
    }

    @Override
    public final Object inboundThreadAffinityKey() {
        // After a close, the listener is the shared NULL_LISTENER, whose key is itself, so all
        // closed channels give the same affinity key.
        return getListener().inboundThreadAffinityKey();
    }

    @Override
    @InboundThreadOnly
    public final void handleEOF() {
        // Do nothing.
    }

    @Override
    protected final void writeBufferComplete() {
        // A fully written buffer frees the channel for the next send. The compare-and-set only
        // moves BUSY to READY_TO_SEND, so a closed channel stays closed.
        setReadyToSend();
    }

    @Override
    public final void closeTask() {
        // onCloseCompleted runs once the inbound close finishes. It reports CONNECTION_LOST unless
        // onCloseOutbound already stored a reason, and does nothing if the channel is already
        // closed.
        closeInbound(
                channel,
                () -> onCloseCompleted(MessageChannelClosedReason.CONNECTION_LOST));
    }

    @Override
    public final void closeTaskOnError(IOException cause) {
        // An oversized inbound message gets its own close reason; any other read failure becomes
        // READ_ERROR.
        if (cause instanceof MaxMessageSizeException) {
            close(MessageChannelClosedReason.MESSAGE_TOO_LARGE, cause);
        }
        else {
            close(MessageChannelClosedReason.READ_ERROR, cause);
        }
    }

    @Override
    public final boolean isConnectionHandler() {
        return false;
    }

    protected final void logReceived(
            MessageChannelListener listener,
            int inbound,
            int inboundBilled,
            int bytesRead,
            ByteBuffer buffer) {

        listener.updateInboundStatistics(inbound, inboundBilled, bytesRead);

        if (LOG.isTraceEnabled()) {
            LOG.trace("{} processed {} messages in {} bytes from {}", this, inbound, bytesRead, buffer);
        }
    }
}
