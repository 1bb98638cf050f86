package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import net.jcip.annotations.Immutable;

/**
 * What a {@link MultiplexerChannelCreator} needs to open a network channel to the server and
 * start reading from it.
 */
@Immutable
final class ChannelCreationConfiguration {

    /**
     * All fields are final and set once. The factory, context, pool and handler are held by
     * reference and never copied.
     */
    private final NetworkChannelFactory networkChannelFactory;
    private final ServerDetails serverDetails;
    private final NetworkContext networkContext;
    private final ExecutionPool executionPool;
    private final ReadChannelHandler initialHandler;

    /**
     * Constructor.
     *
     * @param networkChannelFactory creates the network channel
     * @param serverDetails the server to connect to
     * @param networkContext the network context of the channel
     * @param executionPool the inbound thread pool that reads the channel
     * @param initialHandler the handler of the channel's input
     */
    ChannelCreationConfiguration(
        NetworkChannelFactory networkChannelFactory,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        ExecutionPool executionPool,
        ReadChannelHandler initialHandler) {
        // No argument is checked for null; a null is only noticed by whoever uses the getter.
        this.networkChannelFactory = networkChannelFactory;
        this.serverDetails = serverDetails;
        this.networkContext = networkContext;
        this.executionPool = executionPool;
        this.initialHandler = initialHandler;
    }

    /**
     * @return the network channel factory
     */
    NetworkChannelFactory getNetworkChannelFactory() {
        return networkChannelFactory;
    }

    /**
     * @return the server details
     */
    ServerDetails getServerDetails() {
        return serverDetails;
    }

    /**
     * @return the network context
     */
    NetworkContext getNetworkContext() {
        return networkContext;
    }

    /**
     * @return the inbound thread pool
     */
    ExecutionPool getExecutionPool() {
        return executionPool;
    }

    /**
     * @return the handler of the channel's input
     */
    ReadChannelHandler getInitialHandler() {
        return initialHandler;
    }
}
