package com.dortaria.diffusion.messagequeue;

import net.jcip.annotations.Immutable;

/**
 * The limits of an outbound message queue. Instances are immutable; the {@code with} methods
 * return modified copies.
 */
@Immutable
public final class OutboundQueueConfiguration {

    /**
     * The default: at most 1000 messages, with no limit on bytes.
     */
    public static final OutboundQueueConfiguration DEFAULT_QUEUE_CONFIGURATION =
        new OutboundQueueConfiguration(1000, Long.MAX_VALUE, Long.MAX_VALUE);

    /**
     * No range checks are made; values are stored exactly as given.
     */
    private final int maximumQueueSize;
    private final long maximumQueuedBytes;
    private final long maximumConnectorBytes;

    /**
     * Constructor.
     *
     * @param maximumQueueSize the maximum number of messages
     * @param maximumQueuedBytes the maximum total bytes of the queued message bodies
     * @param maximumConnectorBytes the largest message body the connection accepts
     */
    public OutboundQueueConfiguration(int maximumQueueSize, long maximumQueuedBytes, long maximumConnectorBytes) {
        this.maximumQueueSize = maximumQueueSize;
        // This limits the total over all queued bodies, while the next field limits a single body.
        this.maximumQueuedBytes = maximumQueuedBytes;
        this.maximumConnectorBytes = maximumConnectorBytes;
    }

    /**
     * @param size the maximum number of messages
     * @return a copy with the given maximum
     */
    public OutboundQueueConfiguration withMaximumQueueSize(int size) {
        // Only the message limit changes; both byte limits are copied over unchanged.
        return new OutboundQueueConfiguration(size, maximumQueuedBytes, maximumConnectorBytes);
    }

    /**
     * @return the maximum number of messages
     */
    public int getMaximumQueueSize() {
        return maximumQueueSize;
    }

    /**
     * @return the maximum total bytes of the queued message bodies
     */
    public long getMaximumQueuedBytes() {
        return maximumQueuedBytes;
    }

    /**
     * @return the largest message body the connection accepts
     */
    public long getMaximumConnectorBytes() {
        return maximumConnectorBytes;
    }

    @Override
    public String toString() {
        return "OutboundQueueConfiguration[maximumQueueSize=" + maximumQueueSize +
            ", maximumQueuedBytes=" + maximumQueuedBytes +
            ", maximumConnectorBytes=" + maximumConnectorBytes + ']';
    }
}
