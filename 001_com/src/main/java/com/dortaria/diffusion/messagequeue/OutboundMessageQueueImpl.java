/*
 * Wraps a caller-supplied java.util.Queue of messages and keeps counters beside it: the message
 * count, the peak count, a sequence and the bytes queued, which is the sum of each counted
 * message's bodySize. queue() always adds the message to the delegate, chooses a result by
 * checking the configuration limits, and then raises the counts through queueIsLarger. poll()
 * removes the head and lowers the counts through queueIsSmaller. Size, peak and sequence are
 * published with ordered (lazy) stores, so other threads can read them through the volatile fields
 * without a lock. The owning multiplexer thread reads its own size with a plain read. The
 * constructor calls reconfigure, so the configuration and the cached maximum are set before any
 * other call.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import org.slf4j.Logger;

/**
 * {@link OutboundMessageQueue} implementation that delegates to a
 * user-provided {@link java.util.Queue}.
 */
@MultiplexerOnly
public class OutboundMessageQueueImpl implements OutboundMessageQueue {
    private static final Logger LOG =
        I18nLogger.getLogger(OutboundMessageQueueImpl.class);
    /**
     * Captured once when the class loads, and trace() tests it first. If trace is off at startup,
     * each queued message skips the logger call entirely, even if the level is raised later.
     */
    private static final boolean IS_TRACE_LOGGING = LOG.isTraceEnabled();

    /**
     * Holds every message; this class only keeps counts about what it holds.
     */
    private final Queue<Message> messageQueue;
    /**
     * Replaced as a whole by reconfigure. queue and hasCapacityFor copy it into a local first, so
     * each of those calls works against a single configuration.
     */
    @MultiplexerOnly
    private OutboundQueueConfiguration configuration;

    //Updated using UNSAFE.
    private volatile int queueSize;
    /**
     * The offset needed to access queueSize with UNSAFE.
     */
    private static final long QUEUE_SIZE_OFFSET;
    static {
        try {
            // Resolved once, by name. If the field were renamed, getDeclaredField would throw here
            // and the class would fail to initialise.
            QUEUE_SIZE_OFFSET =
                UnsafeAccess.UNSAFE.objectFieldOffset(
                    OutboundMessageQueueImpl.class.getDeclaredField("queueSize"));
        } catch (NoSuchFieldException e) {
            // A static initialiser cannot throw a checked exception, so the lookup failure is
            // wrapped.
            throw new RuntimeException(e);
        }
    }

    /**
     * Peak message count. setSize only ever raises it, and clear leaves it alone.
     */
    private volatile int largestQueueSize = 0;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl>
        LARGEST_QUEUE_SIZE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(
            OutboundMessageQueueImpl.class,
            "largestQueueSize");
    /**
     * Only setSequence and addToSequence change this; queueing and polling never touch it.
     */
    private volatile int sequence = 0;
    private static final AtomicIntegerFieldUpdater<OutboundMessageQueueImpl>
        SEQUENCE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(
            OutboundMessageQueueImpl.class,
            "sequence");


    // Cached from the configuration; updated on reconfigure
    private volatile int maximumQueueSize = 0;

    /**
     * Plain field, so only the owning thread sees a current value. It rises in setSize and falls
     * in queueIsSmaller.
     */
    @MultiplexerOnly
    private long bytesQueued;

    /**
     * Create the queue.
     * @param configuration The initial configuration
     * @param messageQueue The queue to use
     */
    public OutboundMessageQueueImpl(
        OutboundQueueConfiguration configuration,
        Queue<Message> messageQueue) {

        this.messageQueue = messageQueue;
        // Without this call, configuration would be null and the first hasCapacityFor or queue
        // would throw.
        reconfigure(configuration);
    }

    //==========================================================================
    //=  Metrics methods
    //== And basic stuff (OutboundMessageQueueNumbers)
    //==========================================================================
    @Override
    public final int size() {
        return queueSize;
    }

    @Override
    public final int getLargestSize() {
        return largestQueueSize;
    }

    @Override
    public final int getMaximumSize() {
        return maximumQueueSize;
    }

    //=========================================================================
    @Override
    public final int getSequence() {
        return sequence;
    }

    @Override
    public final void setSequence(int s) {
        // An ordered store with no full fence: the writer does not stall, and readers on other
        // threads see the value once it is published.
        SEQUENCE_UPDATER.lazySet(this, s);
    }

    @Override
    public final void addToSequence(int numberOfMessages) {
        // Read-then-write, not atomic, so it holds only with a single writer. For example,
        // sequence 10 plus 3 stores 13.
        setSequence(sequence + numberOfMessages);
    }

    //=========================================================================
    //=== Configuration
    //=========================================================================

    @Override
    public final void reconfigure(OutboundQueueConfiguration
        newConfiguration) {
        configuration = newConfiguration;
        // The maximum is cached so that getMaximumSize and describeOverflow read a volatile int.
        // Messages already queued stay queued if the new maximum is lower.
        maximumQueueSize = newConfiguration.getMaximumQueueSize();
    }

    @Override
    public final OutboundQueueConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public final boolean hasCapacityFor(Message message) {
        OutboundQueueConfiguration c = configuration;
        // The count test is strict and the byte test inclusive. With max 5, size 4 gives true and
        // size 5 gives false. With 1000 max bytes and 900 queued, a body of 100 fits and 101 does
        // not.
        return lpQueueSize() < c.getMaximumQueueSize()
            && hasCapacityForBytes(c, message.bodySize());
    }

    /**
     * Overridable. queue() also uses it to choose between ACCEPTED and QUEUE_FULL.
     */
    protected boolean hasCapacityForBytes(OutboundQueueConfiguration c,
        long deltaBytes) {
        return bytesQueued + deltaBytes <= c.getMaximumQueuedBytes();
    }

    @Override
    public final boolean hasAvailableMessages() {
        return lpQueueSize() != 0;
    }

    @Override
    public void clear() {
        // Resets the count and the bytes, but the peak and the sequence are kept.
        messageQueue.clear();
        soCurrentSize(0);
        bytesQueued = 0;
    }

    @Override
    public final Iterator<Message> iterator() {
        // Iterates the delegate directly; the counters change only through queue, poll and clear.
        return messageQueue.iterator();
    }

    //=========================================================================
    //=  Queue operations
    //=========================================================================

    @Override
    public final Message poll() {
        // Emptiness is decided by the counted size, not by asking the delegate.
        int oldSize = lpQueueSize();
        if (oldSize == 0) {
            return null;
        }
        Message message = messageQueue.poll();
        // Removes one message and that message's current bodySize from the totals.
        queueIsSmaller(oldSize - 1, message, message.bodySize());
        return message;
    }

    protected void queueIsSmaller(int newSize, Message message,
        int messageSize) {
        soCurrentSize(newSize);
        bytesQueued -= messageSize;
    }

    /**
     * Reads the delegate directly, without the size check that poll makes.
     */
    @Override
    public final Message peek() {
        return messageQueue.peek();
    }

    private void trace(String what, Message message) {
        if (IS_TRACE_LOGGING) {
            if (LOG.isTraceEnabled()) {
                LOG.trace(
                    "{} {}: {} ({})",
                    this,
                    lpQueueSize(),
                    what,
                    message);
            }
        }
    }

    @Override
    public final QueueResult queue(Message message) {
        // Added before any check, so the message is queued for every result; the result only tells
        // the caller how to react.
        messageQueue.add(message);
        trace("queued", message);

        OutboundQueueConfiguration c = configuration;
        int newSize = lpQueueSize() + 1;
        QueueResult result;
        int reportedSize = message.bodySize();
        // Checked first, even on an empty queue. With 10000 max queued bytes and 4000 max
        // connector bytes, a 5000-byte body gives MESSAGE_TOO_LARGE.
        if (reportedSize > Math.min(c.getMaximumQueuedBytes(),
            c.getMaximumConnectorBytes())) {
            result = QueueResult.MESSAGE_TOO_LARGE;
        } else if (
            newSize <= c.getMaximumQueueSize()
                && hasCapacityForBytes(
                c, reportedSize)) {
            result = QueueResult.ACCEPTED;
        } else {
            // With a max of 3 and 3 already queued, newSize is 4, so the result is QUEUE_FULL even
            // though the message was added.
            result = QueueResult.QUEUE_FULL;
        }
        // The counters grow for every result, matching the unconditional add above.
        queueIsLarger(newSize, message, reportedSize);
        return result;
    }

    protected void queueIsLarger(
        int newQueueSize,
        Message message,
        int messageSize) {
        setSize(newQueueSize, messageSize);
    }

    /**
     * Bytes are added before the size is published. The compare-then-set on the peak relies on
     * this thread being the only writer.
     */
    protected final void setSize(int totalMessages, long deltaBytes) {
        bytesQueued += deltaBytes;
        soCurrentSize(totalMessages);
        if (largestQueueSize < totalMessages) {
            soLargestSize(totalMessages);
        }
    }

    /**
     * Plain (non-volatile) read of the queue size.
     * @return The queue size.
     */
    protected final int lpQueueSize() {
        // Ignores the field's volatile semantics, which is cheap on the owning thread; other
        // threads use size().
        return UnsafeAccess.UNSAFE.getInt(this, QUEUE_SIZE_OFFSET);
    }

    /**
     * LazySet, aka storeStore fence, aka oo (ordered operations)
     * @param newSize Set this size
     */
    private void soCurrentSize(int newSize) {
        UnsafeAccess.UNSAFE.putOrderedInt(this, QUEUE_SIZE_OFFSET, newSize);
    }

    /**
     * Set the new peak size
     * @param newSize The new peak size
     */
    private void soLargestSize(int newSize) {
        LARGEST_QUEUE_SIZE_UPDATER.lazySet(this, newSize);
    }

    @Override
    public String describeOverflow() {
        String type;
        // At or above the cached maximum count, the message limit is blamed; otherwise the byte
        // limit is. With max 100 and size 100 the result is "outbound message".
        if (queueSize >= maximumQueueSize) {
            type = "outbound message";
        } else {
            type = "outbound byte";
        }
        return type;
    }

    @Override
    public String createSummary() {
        // Each field is read separately with no lock, so the values may come from different
        // moments.
        return new StringBuilder(240)
            .append(this)
            .append(" size=")
            .append(queueSize)
            .append(" peak=")
            .append(largestQueueSize)
            .append(" maxSize=")
            .append(maximumQueueSize)
            .append(" sequence=")
            .append(sequence)
            .append(" bytesQueued=")
            .append(bytesQueued)
            .append(" maxBytesQueued=")
            .append(configuration.getMaximumQueuedBytes())
            .toString();
    }

    @Override
    public final long bytesQueued() {
        return bytesQueued;
    }

    @Override
    public boolean canDelaySend() {
        // Not final: the base queue never allows a delayed send, and subclasses can change that.
        return false;
    }

    /**
     * @return the messageQueue
     */
    protected final Queue<Message> getMessageQueue() {
        return messageQueue;
    }

    @Override
    public String toString() {
        // For example, "OutboundMessageQueueImpl/ArrayDeque" when the delegate is an ArrayDeque.
        return getClass().getSimpleName() + '/'
            + messageQueue.getClass().getSimpleName();
    }
}
