package com.dortaria.diffusion.multiplexer.messageclient;

import com.dortaria.diffusion.flowcontrol.FlowMeasurement;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;

import net.jcip.annotations.ThreadSafe;

/**
 * Measures the outbound load of a multiplexer client: the messages in its outbound queue plus the
 * send events still waiting for the multiplexer. The threshold is the queue's maximum size.
 */
@ThreadSafe
public final class MultiplexerFlowMeasurement implements FlowMeasurement {

    private final OutboundMessageQueue messageQueue;
    private final PendingOperations pendingOperations;

    /**
     * Constructor.
     *
     * @param messageQueue the outbound queue
     * @param pendingOperations the count of events queued to the multiplexer
     */
    public MultiplexerFlowMeasurement(OutboundMessageQueue messageQueue, PendingOperations pendingOperations) {
        this.messageQueue = messageQueue;
        this.pendingOperations = pendingOperations;
    }

    @Override
    public int getLoad() {
        // Load counts messages already queued plus send events not yet applied. For example, 90
        // queued and 20 pending give 110 against a maximum of 100, even though the queue itself is
        // not full. The two counts are read separately, not as one snapshot.
        return messageQueue.size() + pendingOperations.get();
    }

    @Override
    public int getThreshold() {
        return messageQueue.getMaximumSize();
    }

    @Override
    public String toString() {
        // Reads live values, for example "MultiplexerFlowMeasurement[110/100]".
        return "MultiplexerFlowMeasurement[" + getLoad() + '/' + getThreshold() + ']';
    }
}
