package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NonBlockingWritableNetworkChannel;
import com.dortaria.diffusion.io.nio.ReadableNetworkChannel;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * Base implementation of a message channel.
 *
 */
public abstract class MessageChannelImpl implements MessageChannel {

    private static final Logger LOG = I18nLogger.getLogger(MessageChannelImpl.class);
    private static final long MESSAGE_SEND_DELAY_WARN = Long.getLong("diffusion.message.send_delay_warning_ms", 2000);
    private static final int READY_TO_SEND = 0;
    private static final int BUSY = 1;
    private static final int CLOSED = 2;

    private final MessageChannelMultiplexerClient multiplexerClient;

    protected final MessageChannelMultiplexerClient getMultiplexerClient() {
        return multiplexerClient;
    }

    /**
     * One shared placeholder installed by removeListener; overriding toString makes it
     * recognisable in trace output.
     */
    private static final MessageChannelListener NULL_LISTENER = new MessageChannelListener.NullMessageChannelListener() {
        @Override
        public String toString() {
            return "NULL_LISTENER";
        }
    };

    private final ConnectionInfo connectionInfo;

    private final int outputBufferSize;

    /**
     * Changed only by compare and set or getAndSet through the updater, so the READY_TO_SEND, BUSY
     * and CLOSED transitions stay atomic without a lock.
     */
    private volatile int outputState = READY_TO_SEND;
    private static final AtomicIntegerFieldUpdater<MessageChannelImpl> OUTPUT_STATE_UPDATER =
            AtomicIntegerFieldUpdater.newUpdater(
                    MessageChannelImpl.class,
                    "outputState");

    private volatile MessageChannelListener listener;
    private volatile Consumer<MessageChannelListener> closeNotifier;

    /**
     * Constructor.
     *
     * @param connectionInfo the connection information
     * @param outputBufferSize the size of the output buffer used for the channel
     * @param multiplexerClient the client for networking operations on the multiplexer thread.
     * @param listener the network event listener
     */
    protected MessageChannelImpl(
            ConnectionInfo connectionInfo,
            int outputBufferSize,
            MessageChannelMultiplexerClient multiplexerClient,
            MessageChannelListener listener) {

        super();

        this.connectionInfo = connectionInfo;
        this.outputBufferSize = outputBufferSize;
        this.multiplexerClient = multiplexerClient;
        this.listener = listener;
    }

    @Override
    @MultiplexerOnly
    public final void setReadyToSend() {
        // Moves only from BUSY; once CLOSED the channel never reopens, and the call does nothing
        // if it is already ready.
        boolean result = OUTPUT_STATE_UPDATER.compareAndSet(this, BUSY, READY_TO_SEND);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: setReadyToSend -> {}", this, result);
        }
    }

    @Override
    @MultiplexerOnly
    public final void setBusy() {
        // Moves only from READY_TO_SEND, so it never overwrites CLOSED.
        boolean result = OUTPUT_STATE_UPDATER.compareAndSet(this, READY_TO_SEND, BUSY);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: setBusy -> {}", this, result);
        }
    }

    private boolean setClosed() {
        // getAndSet makes exactly one caller see true, so listener notification and connection
        // close happen once even if close and onCloseCompleted race.
        boolean result = OUTPUT_STATE_UPDATER.getAndSet(this, CLOSED) != CLOSED;
        if (LOG.isTraceEnabled()) {
            LOG.trace("{}: setClosed -> {}", this, result);
        }
        return result;
    }

    @Override
    @MultiplexerOnly
    public boolean prepareToSend() {
        return outputState == READY_TO_SEND;
    }

    @Override
    @MultiplexerOnly
    public final boolean isOutputOpen() {
        // Busy still counts as open.
        return outputState != CLOSED;
    }

    @Override
    public void setListener(MessageChannelListener listener) {
        this.listener = listener;
    }

    @Override
    public final void removeListener() {
        setListener(NULL_LISTENER);
    }

    @Override
    @MultiplexerOnly
    public final int getOutputBufferSize() {
        return outputBufferSize;
    }

    @Override
    public final ConnectionInfo getConnectionInfo() {
        return connectionInfo;
    }

    @Override
    public final void close(MessageChannelClosedReason reason, Throwable cause) {
        LOG.trace("{}: close({})", this, reason, cause);

        // A second close, or close after onCloseCompleted, returns here without doing anything.
        if (setClosed()) {
            forceCloseConnections();
            // The listener is notified before being replaced, so it hears of the close exactly
            // once.
            listener.messageChannelClosed(reason, cause);
            removeListener();
        }
    }

    /**
     * Closes the underlying channel.
     */
    protected void forceCloseConnections() {
        getChannel().close();
    }

    /**
     * Called by derived classes to close the inbound side of a connection.
     * @param readChannel the connection channel to close
     * @param onComplete called when the inbound close completes
     */
    protected final void closeInbound(ReadableNetworkChannel readChannel, Runnable onComplete) {
        LOG.trace("{}: closeInbound({})", this, readChannel);

        multiplexerClient.enqueueEvent(s -> readChannel.nonBlockingCloseInbound(multiplexerClient, onComplete));
    }

    @Override
    public void onCloseOutbound(MessageChannelClosedReason reason, Throwable cause) {
        LOG.trace("'{}': onCloseOutbound({})", this, reason, cause);
        // Only records the close; the listener hears of it when onCloseCompleted runs, with this
        // reason and cause taking the place of the reason given there.
        closeNotifier = l -> l.messageChannelClosed(reason, cause);
    }

    @Override
    public final void onCloseCompleted(MessageChannelClosedReason reason) {
        if (setClosed()) {
            // Notify with the outbound close reason if onCloseOutbound
            // has been called, otherwise with the given reason.
            Consumer<MessageChannelListener> notifier = closeNotifier;
            if (notifier != null) {
                notifier.accept(listener);
            }
            else {
                listener.messageChannelClosed(reason, null);
            }

            removeListener();
        }
    }

    @Override
    public void requestLocalClose() {
        close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
    }

    @Override
    @MultiplexerOnly
    public void closeOutbound(MessageChannelClosedReason reason, MultiplexerExecutor multiplexerExecutor, DirectByteBufferPool directByteBufferPool) {
        // onCloseOutbound runs whether the outbound close succeeds or fails, with the failure, if
        // any, as the cause.
        getChannel().nonBlockingCloseOutbound(directByteBufferPool, multiplexerExecutor).whenComplete((result, ex) -> {
            onCloseOutbound(reason, ex);
        });
    }

    /**
     * Called once network IO has completed and prepares the channel close the
     * channel (if requested) or prepare to write further data (keep-alive connections).
     * <p>
     * Must be called on the MultiplexerThread.
     */
    @MultiplexerOnly
    protected abstract void writeBufferComplete();

    /**
     * Write the data in a buffer to the client.
     *
     * @param multiplexerState the multiplexer thread state
     * @param outputBuffer the buffer to write
     * @param feeder message feeder related to the buffer being sent
     * @param resultType the send result to sendComplete
     * @param messageCount the number of messages in the buffer
     * @param billedMessageCount the number of messages
     * @param startTime time of the request being initiated
     * @param partialWriteExecutor The multiplexer executor used to schedule a blocked write.
     */
    @MultiplexerOnly
    protected final void writeBuffer(
        MultiplexerState multiplexerState,
        ByteBuffer outputBuffer,
        MessageChannelFeeder feeder,
        MessageChannelListener.SendResult resultType,
        int messageCount,
        int billedMessageCount,
        long startTime,
        MultiplexerExecutor partialWriteExecutor) {

        writeBufferToChannel(
            getChannel(),
            multiplexerState,
            outputBuffer,
            feeder,
            resultType,
            messageCount,
            billedMessageCount,
            startTime,
            partialWriteExecutor);
    }

    /**
     * Write the data in a buffer to the client.
     *
     * @param channel the network channel to write to
     * @param multiplexerState the multiplexer thread state
     * @param outputBuffer the buffer to write
     * @param feeder message feeder related to the buffer being sent
     * @param result the send result to sendComplete
     * @param messageCount the number of messages in the buffer
     * @param billedMessageCount the number of messages
     * @param startTime time of the request being initiated
     * @param multiplexerExecutor The multiplexer executor used to schedule a blocked write.
     */
    @MultiplexerOnly
    protected final void writeBufferToChannel(
        NonBlockingWritableNetworkChannel channel,
        MultiplexerState multiplexerState,
        ByteBuffer outputBuffer,
        MessageChannelFeeder feeder,
        MessageChannelListener.SendResult result,
        int messageCount,
        int billedMessageCount,
        long startTime,
        MultiplexerExecutor multiplexerExecutor) {

        // Taken before the write, because the write advances the buffer position and the count
        // must still be reported afterwards.
        int bytesToWrite = outputBuffer.remaining();
        try {
            if (channel.nonBlockingWriteImmediate(
                outputBuffer,
                multiplexerState.getDirectByteBufferPool())) {
                onWriteComplete(multiplexerState, result, messageCount, billedMessageCount, bytesToWrite, startTime, multiplexerExecutor);
            } else {
                // Partial write: the rest is flushed when the channel can accept more, and
                // completion is reported only once the flush finishes.
                channel
                    .flushWhenWriteReady(multiplexerExecutor)
                    .whenComplete((flushes, e1) -> {
                        if (e1 != null) {
                            close(MessageChannelClosedReason.WRITE_ERROR, e1);
                        }
                        else {
                            onWriteComplete(multiplexerState, result, messageCount, billedMessageCount, bytesToWrite, startTime, multiplexerExecutor);

                            // Only delayed writes are timed; writes that finish at once are never
                            // logged.
                            logDelayedWrite(feeder, messageCount, bytesToWrite, startTime);
                        }
                    });
            }
        }
        catch (IOException e) {
            close(MessageChannelClosedReason.WRITE_ERROR, e);
        }
    }

    @MultiplexerOnly
    private void onWriteComplete(
        MultiplexerState multiplexerState,
        MessageChannelListener.SendResult result,
        int messageCount,
        int billedMessageCount,
        int bytesToWrite,
        long startTime,
        MultiplexerExecutor multiplexerExecutor) {

        listener.messageSendComplete(
            multiplexerState,
            result,
            messageCount,
            billedMessageCount,
            bytesToWrite,
            startTime);

        // After an abort the outbound side is closed instead of returning to ready, so no further
        // sends start.
        if (result == MessageChannelListener.SendResult.ABORT) {
            closeOutbound(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, multiplexerExecutor, multiplexerState.getDirectByteBufferPool());
        }
        else {
            writeBufferComplete();
        }
    }

    private static void logDelayedWrite(MessageChannelFeeder channel, int messagesSent, int bytesWritten, long startTime) {
        // Returns early when neither level is on, to avoid reading the clock.
        if (LOG.isWarnEnabled() || LOG.isTraceEnabled()) {
            long took = SystemTime.currentTimeMillis() - startTime;
            if ((took > MESSAGE_SEND_DELAY_WARN) && LOG.isWarnEnabled()) {
                LOG.warn("MESSAGE_CHANNEL_SEND_DELAY",
                    messagesSent,
                    bytesWritten,
                    channel,
                    took
                );
            }
            else {
                LOG.trace("MESSAGE_CHANNEL_SEND_DELAY",
                    messagesSent,
                    bytesWritten,
                    channel,
                    took
                );
            }
        }
    }

    /**
     * Get the connection.
     * @return Implementation specific connection object.
     */
    protected abstract NonBlockingWritableNetworkChannel getChannel();

    @Override
    public final boolean isSecure() {
        return getChannel().isSecure();
    }

    @Override
    @MultiplexerOnly
    public final void sendMessages(MultiplexerState multiplexerState, MessageChannelFeeder feeder, long now, MultiplexerExecutor partialWriteExecutor) {
        // Marked busy before looking at the feeder so no out of band send starts while this one is
        // in progress; writeBufferComplete or the write callback moves it back.
        setBusy(); // Until we know otherwise.

        Message firstMessage = feeder.peekMessage();
        if (firstMessage == null) {
            // Nothing to write.
            LOG.trace("Nothing to write");
            writeBufferComplete();
        }
        else {
            // Removes the peeked message from the feeder before sending, so a message is never
            // sent twice.
            removePolled(feeder, firstMessage);

            doSendMessages(multiplexerState, firstMessage, feeder, now, partialWriteExecutor);
        }
    }

    /**
     * Get the message listener.
     * @return The output message channel listener. Not null.
     */
    protected final MessageChannelListener getListener() {
        return listener;
    }

    /**
     * Send messages from the given message feeder.
     * @param multiplexerState the multiplexer thread state
     * @param firstMessage The first message to send, as read from the feeder.
     * @param feeder the message feeder
     * @param now the current time in milliseconds to use for the sent time on a message
     * @param partialWriteExecutor The multiplexer executor used to schedule a blocked write.
     */
    @MultiplexerOnly
    protected abstract void doSendMessages(MultiplexerState multiplexerState, Message firstMessage, MessageChannelFeeder feeder, long now, MultiplexerExecutor partialWriteExecutor);

    @Override
    @MultiplexerOnly
    public void writeResponse(ByteBuffer buffer, DirectByteBufferPool directBufferPool, MultiplexerExecutor partialWriteExecutor) {
        setBusy();

        // Success returns the state to ready; failure closes the channel, which leaves it CLOSED.
        getChannel().nonBlockingWrite(buffer, directBufferPool, partialWriteExecutor)
                .whenComplete((result, e) -> {
                    if (e != null) {
                        close(MessageChannelClosedReason.WRITE_ERROR, e);
                    }
                    else {
                        setReadyToSend();
                    }
                });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() +
               '[' + outputStateToString() + "]:" +
               getChannel();
    }

    /**
     * For debugging context.
     * @return String value for current state.
     */
    protected final String outputStateToString() {
        switch (outputState) {
        case READY_TO_SEND:
            return "READY_TO_SEND";
        case BUSY:
            return "BUSY";
        default:
            return "CLOSED";
        }
    }

    /**
     * Remove a message which has already been polled from MessageFeeder.
     * @param feeder the message feeder
     * @param expected message that is expected to be removed. Not null.
     */
    protected static void removePolled(MessageChannelFeeder feeder, Message expected) {
        Message removed = feeder.pollMessage();
        // The feeder must return the message just peeked; this is checked only when assertions are
        // enabled.
        assert removed == expected : "Expected " + expected + ", got " + removed;
    }

    @Override
    public boolean nonBlockingFlush(DirectByteBufferPool directByteBufferPool) throws IOException {

        try {
            return getChannel().nonBlockingFlush(directByteBufferPool);
        }
        catch (IOException e) {
            // The channel is closed before the exception is rethrown, so callers get the error and
            // a closed channel.
            close(MessageChannelClosedReason.WRITE_ERROR, e);
            throw e;
        }
    }
}
