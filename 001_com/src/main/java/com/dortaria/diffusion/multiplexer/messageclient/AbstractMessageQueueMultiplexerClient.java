package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.RecoveryBuffer;
import com.dortaria.diffusion.messagequeue.RecoveryBufferImpl;
import com.dortaria.diffusion.multiplexer.BaseMultiplexerClient;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A base class for multiplexer clients that have an outbound message queue, which the multiplexer sends on a message
 * channel.
 *
 */
@NotThreadSafe
public abstract class AbstractMessageQueueMultiplexerClient<T extends Multiplexer, C extends MessageQueueMultiplexerClientCallbacks> extends
    BaseMultiplexerClient<T> implements MessageQueueMultiplexerClient, MessageQueueMultiplexerState, MessageChannelFeeder {

    /**
     * The system property for the network push timeout.
     */
    public static final String NETWORK_PUSH_TIMEOUT_PROPERTY = "diffusion.outbound.push_timeout";

    /**
     * How long the Multiplexer will wait between attempts to recover space
     * in the outbound queue associated with this client.
     */
    private static final Long NETWORK_PUSH_RETRY_DELAY_NS =
        Long.getLong("diffusion.outbound.push_retry_delay", TimeUnit.MILLISECONDS.toNanos(1));

    /**
     * Logger.
     */
    private static final Logger LOG = I18nLogger.getLogger(AbstractMessageQueueMultiplexerClient.class);

    /**
     * Index size of the recovery buffer.
     */
    private static final int RECOVERY_BUFFER_INDEX_SIZE = Integer.getInteger("diffusion.recoverybuffer.size", 8);

    /**
     * The outbound message queue.
     */
    private final OutboundMessageQueue messageQueue;

    /**
     * The callbacks for this client.
     */
    private final C clientCallbacks;

    /**
     * The recovery buffer.
     */
    @MultiplexerOnly
    private final RecoveryBuffer recoveryBuffer;

    /**
     * The message channel being fed outbound messages by this client.
     */
    @MultiplexerOnly
    private MessageChannel messageChannel;

    /**
     * Constructor for the multiplexer client.
     *
     * @param multiplexer the multiplexer.
     * @param messageQueue the message queue.
     * @param recoveryBufferSize the recovery buffer size.
     * @param clientCallbacks the callbacks for this client.
     */
    protected AbstractMessageQueueMultiplexerClient(T multiplexer, OutboundMessageQueue messageQueue, int recoveryBufferSize, C clientCallbacks) {
        super(multiplexer);
        this.messageQueue = messageQueue;
        this.clientCallbacks = clientCallbacks;

        // Messages are only retained for recovery when both the buffer size and the reconnect
        // period are positive. Otherwise the shared empty buffer is used.
        if (recoveryBufferSize > 0 && clientCallbacks.getReconnectPeriod() > 0) {
            recoveryBuffer = new RecoveryBufferImpl(recoveryBufferSize, RECOVERY_BUFFER_INDEX_SIZE);
        } else {
            recoveryBuffer = RecoveryBuffer.EMPTY_RECOVERY_BUFFER;
        }
    }

    /**
     * @return the client callbacks.
     */
    protected final C getClientCallbacks() {
        return clientCallbacks;
    }

    /**
     * @return the associated message channel.
     */
    @MultiplexerOnly
    protected final MessageChannel getMessageChannel() {
        return messageChannel;
    }

    /**
     * @return outbound message queue.
     */
    @Override
    @MultiplexerOnly
    public OutboundMessageQueue getMessageQueue() {
        return messageQueue;
    }

    /**
     * @return {@code true} if messages can be sent now
     */
    @MultiplexerOnly
    private boolean isReadyToProcess() {
        MessageChannel channel = messageChannel;

        // prepareToSend is evaluated last, so it is only called when there is a channel and
        // something to send.
        return channel != null && messageQueue.hasAvailableMessages() && channel.prepareToSend();
    }

    @Override
    public final void dispatchInNonMultiplexerThread(Runnable runnable) {
        getMultiplexer().dispatchInNonMultiplexerThread(runnable);
    }

    @Override
    @MultiplexerOnly
    public final boolean process(MultiplexerState multiplexerState, long now) {
        if (!isReadyToProcess()) {
            return false;
        }

        sendMessages(multiplexerState, now);

        // Move to end of queue if still have messages available (this
        // may be because the message channel has not finished sending).
        if (isReadyToProcess()) {
            multiplexerState.queueForProcessing(this);
        }

        return true;
    }

    /**
     * Send the messages to the message channel.
     *
     * @param multiplexerState the multiplexer state.
     * @param now the processing time.
     */
    @MultiplexerOnly
    protected void sendMessages(MultiplexerState multiplexerState, long now) {
        // Safe to not lock recovery buffer here because this method
        // can only be called by the multiplexer thread through process()
        // or recoverFromOverflow()
        MessageChannel mc = messageChannel;
        LOG.trace("Sending messages to {}...", mc);
        mc.sendMessages(multiplexerState, this, now, this);
        // Schedule a trim of the recovery buffer if required.
        if (recoveryBuffer.markTime(now)) {
            multiplexerState.trimRecoveryBufferAfter(getTrimPeriod(multiplexerState), this);
        }
    }

    /**
     * @param multiplexerState for multiplex context.
     * @return the trim period.
     */
    private int getTrimPeriod(MultiplexerState multiplexerState) {
        // The trim period is the smaller of the reconnect period and the maximum recovery trim
        // time, narrowed to int.
        return (int) Math.min(clientCallbacks.getReconnectPeriod(), multiplexerState.getMaximumRecoveryTrimTime());
    }

    @Override
    @MultiplexerOnly
    public final boolean sendMessage(MultiplexerState multiplexerState, Message message) {
        // A message for an unregistered client is dropped without closing anything.
        if (!isRegistered()) {
            return false;
        }

        OutboundMessageQueue queue = getMessageQueue();
        if (!tryQueue(queue, multiplexerState, message)) {
            // Queue limits have been reached. As the contract of the
            // system is that the order and sequence of messages inside
            // the queue is known, the only way to recover from this is
            // to close the session.
            closeSessionOnQueueOverflow(multiplexerState, queue, message);

            return false;
        }

        multiplexerState.queueForProcessing(this);

        return true;
    }

    /**
     * Close the session if the message queue overflows.
     *
     * @param multiplexerState the multiplexer state.
     * @param queue the message queue.
     * @param message the message to be queued.
     */
    protected final void closeSessionOnQueueOverflow(MultiplexerState multiplexerState, OutboundMessageQueue queue, Message message) {
        String report = queue.createSummary();
        if (LOG.isWarnEnabled()) {
            String reason = queue.describeOverflow();

            LOG.warn(
                "QUEUES_MESSAGE_QUEUE_LIMIT_REACHED",
                clientCallbacks,
                message.bodySize(),
                reason,
                report);
        }

        // A null channel means there is no session to close, but the client is still unregistered.
        if (messageChannel != null) {
            // Close the channel if we are in session
            messageChannel.closeOutbound(MessageChannelClosedReason.MESSAGE_QUEUE_LIMIT_REACHED, this, multiplexerState.getDirectByteBufferPool());
        }
        unregister(multiplexerState);
    }

    /**
     * Queue the message.
     *
     * @param queue the message queue.
     * @param multiplexerState the multiplexer state.
     * @param message the message to queue.
     * @return {@code true} if the message was queued.
     */
    private boolean tryQueue(OutboundMessageQueue queue, MultiplexerState multiplexerState, Message message) {
        switch (queue.queue(message)) {
            case ACCEPTED:
                return true;
            case QUEUE_FULL:
                // Only QUEUE_FULL is worth recovering from. Any other rejection fails at once, and
                // the caller closes the session.
                return recoverFromOverflow(multiplexerState, queue, message);
            default:
                return false;
        }
    }

    /**
     * Attempt to recover from an overflowing outbound queue.
     *
     * @param multiplexerState the multiplexer state.
     * @param queue the message queue.
     * @param message a message that the caller wants to queue
     * @return true if the recovery succeeded.
     */
    @MultiplexerOnly
    protected boolean recoverFromOverflow(MultiplexerState multiplexerState, OutboundMessageQueue queue, Message message) {
        long start = SystemTime.currentTimeMillis();
        long deadline = start + getNetworkPushTimeout();
        long now = start;
        while (now < deadline) {
            // The channel is re-read on each pass, because processing other clients can clear it.
            MessageChannel channel = getMessageChannel();
            if (channel == null) {
                return false;
            }

            if (recoverQueueSpaceBySendingData(multiplexerState, queue, message, channel, now)) {
                return true;
            }

            // If we still fail to queue the message, run other multiplexer clients to make space in our buffers
            // then park for a moment
            long nextClient = multiplexerState.processClient(now);
            // Park for the shortest of the retry delay (default 1 ms), the time until the next
            // client is due, and the time left before the deadline. For example, with 0.4 ms left
            // the park is 0.4 ms.
            LockSupport.parkNanos(Math.min(NETWORK_PUSH_RETRY_DELAY_NS, Math.min(nextClient, TimeUnit.MILLISECONDS.toNanos(deadline - now))));
            now = SystemTime.currentTimeMillis();
        }

        return false;
    }

    /**
     * @return maximum time in milliseconds to allow to push messages to a recovery buffer.
     */
    protected int getNetworkPushTimeout() {
        // -1 means the property is not set. An override of 0 makes recoverFromOverflow give up
        // without trying.
        int overridden = Integer.getInteger(NETWORK_PUSH_TIMEOUT_PROPERTY, -1);
        if (overridden >= 0) {
            return overridden;
        }

        MessageChannel channel = getMessageChannel();
        if (channel == null) {
            return 0;
        }

        // The minimum push timeout is 1ms
        return Math.max(1, channel.getOutputBufferSize() >> 16);
    }

    /**
     * Try to free space in our queue by sending data to the client.
     *
     * @param multiplexerState the multiplexer state.
     * @param queue the message queue.
     * @param message the message to queue.
     * @param channel the message channel.
     * @param now the time.
     * @return {@code true} if able to recover queue space.
     */
    private boolean recoverQueueSpaceBySendingData(MultiplexerState multiplexerState, OutboundMessageQueue queue, Message message, MessageChannel channel, long now) {
        try {
            // If either call made progress, queued messages are pushed to the channel, and the
            // result reflects whether this message now fits.
            if (channel.prepareToSend() || channel.nonBlockingFlush(multiplexerState.getDirectByteBufferPool())) {
                // Successfully transmitted some data. If messages are now queued, send to client
                sendMessages(multiplexerState, now);
                return queue.hasCapacityFor(message);
            }
        } catch (IOException e) {
            // If we fail to non-blocking send, an exception will be thrown. Just return false.
            LOG.trace("nonBlockingFlush failed", e);
        }

        return false;
    }

    @Override
    @MultiplexerOnly
    protected void doUnregister(MultiplexerState multiplexerState) {
        // Clear the message channel.
        messageChannel = null;

        // Clear outbound queue and recovery buffer
        messageQueue.clear();
        recoveryBuffer.clear();
    }

    @Override
    @MultiplexerOnly
    public final Message peekMessage() {
        return getMessageQueue().peek();
    }

    @Override
    @MultiplexerOnly
    public final Message pollMessage() {
        // Every message removed is kept in the recovery buffer and advances the sequence by one.
        // The sequence therefore counts messages handed to the channel.
        Message removed = messageQueue.poll();
        recoveryBuffer.put(removed);
        messageQueue.addToSequence(1);

        return removed;
    }

    @Override
    @MultiplexerOnly
    public final void trimRecoveryBuffer(MultiplexerState state, long now) {
        MessageChannel channel = messageChannel;

        // No trimming happens while there is no channel or its output is closed.
        if (channel != null && channel.isOutputOpen()) {
            int trimPeriod = getTrimPeriod(state);
            // Entries older than now minus the trim period are dropped. A further trim is
            // scheduled only when flush returns true.
            if (recoveryBuffer.flush(now - trimPeriod)) {
                state.trimRecoveryBufferAfter(trimPeriod, this);
            }
        }
    }

    @MultiplexerOnly
    protected final void recoverMessages(MultiplexerState multiplexerState, int recipientLastSequence) {
        // we want to remember any messages that are currently queued on the outbound message queue
        int currentSequence = messageQueue.getSequence();
        // The number of messages sent after the recipient's last one. For example, a current
        // sequence of 10 and a recipient sequence of 7 means 3 must be replayed.
        int canRecover = currentSequence - recipientLastSequence;
        if (recoveryBuffer.canRecover(canRecover)) {
            // get a copy of the remaining messages which are already in the queue
            List<Message> remaining = new ArrayList<>(messageQueue.size());
            for (Message m: messageQueue) {
                remaining.add(m);
            }
            // discard them
            messageQueue.clear();
            // recover the messages
            recoveryBuffer.recover(canRecover, messageQueue::queue);
            // add the remaining messages after the recovered ones
            for (Message m: remaining) {
                messageQueue.queue(m);
            }
            // buffer has been emptied, so restart the sequence count
            // from a "new" last message.
            messageQueue.setSequence(recipientLastSequence);
            // clear the buffer
            recoveryBuffer.clear();
        } else {
            // Messages neither buffered nor received by the recipient. For example, 10 - 2 - 5
            // gives 3 lost, and the session is then closed.
            int outboundLoss = currentSequence - recoveryBuffer.size() - recipientLastSequence;
            LOG.warn("CLIENTS_RECONNECT_LOST_OUTBOUND_MESSAGES", outboundLoss, this);

            MessageChannel mc = messageChannel;
            if (mc != null) {
                // Close the channel if we are in session
                mc.closeOutbound(MessageChannelClosedReason.MESSAGES_LOST, this, multiplexerState.getDirectByteBufferPool());
            }

            unregister(multiplexerState);
        }
    }

    @MultiplexerOnly
    protected final void resetOutboundSequenceAndRecoveryBuffer() {
        recoveryBuffer.clear();
        messageQueue.setSequence(0);
    }

    @Override
    public final int getAvailableSequence() {
        // This is the oldest sequence still recoverable. For example, a sequence of 10 with 4
        // buffered messages gives 7.
        return messageQueue.getSequence() + 1 - recoveryBuffer.size();
    }

    /**
     * Event to close the channel by the multiplexer.
     *
     */
    private final class CloseChannelEvent implements MultiplexerEvent<MultiplexerState> {
        private final Runnable postCloseAction;

        private CloseChannelEvent(Runnable postCloseAction) {
            this.postCloseAction = postCloseAction;
        }

        @Override
        public void handleEvent(MultiplexerState state) {
            MessageChannel mc = AbstractMessageQueueMultiplexerClient.this.getMessageChannel();
            // With output open, unregistering and the post-close action wait until the channel
            // reports it has closed. They then run as a further multiplexer event rather than
            // inside the listener.
            if (mc != null && mc.isOutputOpen()) {
                mc.setListener(
                    new MessageChannelListener.NullMessageChannelListener() {
                        @Override
                        public void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
                            // After the channel is closed, unregister ourselves in the multiplexer
                            // thread.
                            AbstractMessageQueueMultiplexerClient.this.enqueueEvent(
                                multiplexerState -> {
                                    AbstractMessageQueueMultiplexerClient.this.unregister(multiplexerState);
                                    postCloseAction.run();
                                }
                            );
                        }
                    }
                );
                mc.closeOutbound(
                    MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED,
                    AbstractMessageQueueMultiplexerClient.this,
                    state.getDirectByteBufferPool());
            } else {
                // There is no open output to wait for, so unregister and run the action at once.
                AbstractMessageQueueMultiplexerClient.this.unregister(state);
                postCloseAction.run();
            }
        }
    }

    @Override
    public void closeMessageChannelAndUnregister(Runnable postCloseAction) {
        // Close the outbound channel in the multiplexer thread, then unregister
        this.enqueueEvent(new CloseChannelEvent(postCloseAction));
    }

    @Override
    @MultiplexerOnly
    public final void setMessageChannel(MultiplexerState state, MessageChannel newChannel) {
        this.messageChannel = newChannel;

        // Add thyself to the queue
        if (isReadyToProcess()) {
            state.queueForProcessing(this);
        }
    }

    @Override
    public final void executeInMultiplexer(MultiplexerExecutor.Task task) {
        enqueueEvent(
            state -> {
                task.execute(state.getDirectByteBufferPool());

                // The task may have made messages sendable, so the client is queued for processing
                // if ready.
                if (isReadyToProcess()) {
                    state.queueForProcessing(this);
                }
            }
        );
    }

    @Override
    public boolean delaySend(int writeThresholdBytes) {
        OutboundMessageQueue mq = messageQueue;

        // Sending is delayed only while fewer bytes than the threshold are queued and the queue
        // permits a delay.
        return mq.bytesQueued() < writeThresholdBytes
            && mq.canDelaySend();
    }

    @Override
    public final String toString() {
        return "MultiplexerClient[" + getClientCallbacks() + "]";
    }

    @Override
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> record) {
        super.diagnosticReport(record);
        record.set(SessionFields.DESCRIPTION, clientCallbacks);
        record.set(SessionFields.MQ_SIZE, messageQueue.size());
        record.set(SessionFields.MQ_LARGEST, messageQueue.getLargestSize());
        record.set(SessionFields.MQ_SEQUENCE, messageQueue.getSequence());
        record.set(SessionFields.RECOVERY_BUFFER_SIZE, recoveryBuffer.size());
        record.set(SessionFields.MESSAGE_CHANNEL, messageChannel);
    }
}
