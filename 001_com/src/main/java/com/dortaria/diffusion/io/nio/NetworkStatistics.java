package com.dortaria.diffusion.io.nio;

import java.util.concurrent.atomic.LongAdder;

import net.jcip.annotations.ThreadSafe;

/**
 * Counts the bytes read and written by the connections of a {@link NetworkContext}.
 */
@ThreadSafe
public final class NetworkStatistics {

    /**
     * LongAdder keeps concurrent adds from many connections cheap.
     */
    private final LongAdder inbound = new LongAdder();
    private final LongAdder outbound = new LongAdder();

    /**
     * @param bytes bytes read
     */
    public void updateNetworkInbound(int bytes) {
        inbound.add(bytes);
    }

    /**
     * @param bytes bytes written
     */
    public void updateNetworkOutbound(int bytes) {
        outbound.add(bytes);
    }

    /**
     * @return the total bytes read
     */
    public long getInboundBytes() {
        // The sum is not an atomic snapshot; adds made during the call may or may not be included.
        return inbound.sum();
    }

    /**
     * @return the total bytes written
     */
    public long getOutboundBytes() {
        return outbound.sum();
    }

    @Override
    public String toString() {
        return "NetworkStatistics[in=" + inbound + ", out=" + outbound + ']';
    }
}
