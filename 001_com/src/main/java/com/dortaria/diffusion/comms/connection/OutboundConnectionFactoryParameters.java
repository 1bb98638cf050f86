/*
 * Holds the settings shared by all connections built from one factory: the inbound pool, the
 * network contexts, the maximum message size, the cascade driver and the reverse connector. It
 * also holds a server close grace period, which is read once from a system property when the
 * object is constructed.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import net.jcip.annotations.Immutable;

/**
 * Fixed parameters for the construction of active connection instances.
 *
 */
@Immutable
final class OutboundConnectionFactoryParameters {

    /**
     * Integer.getInteger falls back to 1000 when this property is absent or is not a valid
     * integer.
     */
    private static final String SERVER_CLOSE_GRACE_PERIOD_PROPERTY =
        "diffusion.client.close.timeout2";

    private final NetworkContextPool networkContexts;
    private final ExecutionPool inboundThreadPool;
    private final int serverCloseGracePeriod;
    private final int maximumMessageSize;
    private final CascadeDriver cascadeDriver;
    private final ReverseSecondaryConnector reverseSecondaryConnector;

    OutboundConnectionFactoryParameters(
            ExecutionPool inboundThreadPool,
            NetworkContextPool networkContexts,
            int maximumMessageSize,
            CascadeDriver cascadeDriver,
            ReverseSecondaryConnector reverseSecondaryConnector) {
        this.inboundThreadPool = inboundThreadPool;
        this.networkContexts = networkContexts;
        this.maximumMessageSize = maximumMessageSize;
        this.cascadeDriver = cascadeDriver;
        this.reverseSecondaryConnector = reverseSecondaryConnector;
        // The property is read only here, so changing it later does not affect an instance that
        // already exists.
        this.serverCloseGracePeriod = Integer.getInteger(
                SERVER_CLOSE_GRACE_PERIOD_PROPERTY, 1000);
    }

    public NetworkContextPool getNetworkContexts() {
        return networkContexts;
    }

    public ExecutionPool getInboundThreadPool() {
        return inboundThreadPool;
    }

    public int getServerCloseGracePeriod() {
        return serverCloseGracePeriod;
    }

    public int getMaximumMessageSize() {
        return maximumMessageSize;
    }

    public CascadeDriver getCascadeDriver() {
        return cascadeDriver;
    }

    public ReverseSecondaryConnector getReverseSecondaryConnector() {
        return reverseSecondaryConnector;
    }
}
