package com.dortaria.diffusion.flowcontrol;

import com.dortaria.diffusion.conversation.ConversationSet;

import net.jcip.annotations.ThreadSafe;

/**
 * Measures the number of open conversations of a session against a limit. It can be disabled for
 * the current thread, which the thread delivering inbound messages does so that it never waits
 * for the responses it is itself delivering.
 */
@ThreadSafe
public final class ConversationSetFlowMeasurement implements FlowMeasurement {

    /**
     * The flag defaults to FALSE and lasts for the life of the thread. A pooled thread that
     * disables measuring stays disabled until it calls enableForThread.
     */
    private static final ThreadLocal<Boolean> DISABLED = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private final ConversationSet conversations;
    private final int threshold;

    /**
     * Constructor.
     *
     * @param conversations the conversations to measure
     * @param threshold the number of open conversations at which senders are slowed
     */
    public ConversationSetFlowMeasurement(ConversationSet conversations, int threshold) {
        this.conversations = conversations;
        this.threshold = threshold;
    }

    /**
     * Stop measuring for the current thread.
     */
    public static void disableForThread() {
        DISABLED.set(Boolean.TRUE);
    }

    /**
     * Measure again for the current thread.
     */
    public static void enableForThread() {
        DISABLED.set(Boolean.FALSE);
    }

    @Override
    public boolean isEnabledForThread() {
        // withInitial supplies FALSE on the first get, so this never unboxes null.
        return !DISABLED.get();
    }

    @Override
    public int getLoad() {
        return conversations.estimatedSize();
    }

    @Override
    public int getThreshold() {
        return threshold;
    }

    @Override
    public String toString() {
        // This reads the load again, so the printed value may differ from the one that triggered
        // flow control.
        return "ConversationSetFlowMeasurement[" + getLoad() + '/' + threshold + ']';
    }
}
