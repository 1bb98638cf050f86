/*
 * Creates outbound client connections in two stages. The connect methods first carry out the
 * handshake and return a pending connection that holds its result. Later, the pending connection
 * builds the full connection with its message queue, flow control and multiplexer. Forward
 * connections take a network context from the pool and let the cascade driver try a list of server
 * details. Reverse connections reuse an existing network channel and its context, and go through
 * the reverse secondary connector. Only forward pending connections keep the server list and
 * listener, so only those connections receive reconnection parameters.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.flowcontrol.FlowControl;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.flowcontrol.PendingOperationsImpl;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.messageclient.MultiplexerFlowMeasurement;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the {@link OutboundConnectionFactory} that uses
 * the {@link CascadeDriver} to establish connections to the available
 * endpoints.
 *
 */
@Immutable
public final class OutboundConnectionFactoryImpl implements OutboundConnectionFactory {

    /**
     * Used only when a pending connection is turned into a connection, to give that connection its
     * own queue.
     */
    private final ClientOutboundMessageQueueFactory messageQueueFactory;
    private final FlowControlBuilder flowControlBuilder;
    /**
     * Asked for a multiplexer each time a connection is created, not when the handshake happens.
     */
    private final MultiplexerSource<?> multiplexerSource;
    /**
     * Shared, unchanged, by every connection this factory builds.
     */
    private final OutboundConnectionFactoryParameters factoryParameters;

    /**
     * Static factory method for {@link OutboundConnectionFactoryImpl} instances.
     *
     * @param networkContexts the network contexts
     * @param multiplexerSource the source of outbound multiplexers
     * @param messageQueueFactory the outbound message queue factory
     * @param flowControlBuilder a {@link FlowControlBuilder}
     * @param inboundExecutionPool the inbound execution pool
     * @param cascadeDriver the cascade driver
     * @param reverseSecondaryConnector the connector used for reverse connections
     * @param maximumMessageSize the maximum message size
     * @return a new {@link OutboundConnectionFactoryImpl}
     */
    public static OutboundConnectionFactoryImpl createOutboundConnectionFactory(
            NetworkContextPool networkContexts,
            MultiplexerSource<?> multiplexerSource,
            ClientOutboundMessageQueueFactory messageQueueFactory,
            FlowControlBuilder flowControlBuilder,
            ExecutionPool inboundExecutionPool,
            CascadeDriver cascadeDriver,
            ReverseSecondaryConnector reverseSecondaryConnector,
            int maximumMessageSize) {

        // Bundles the fixed settings so that one object can be handed to each
        // OutboundConnectionImpl and used by both connect paths.
        final OutboundConnectionFactoryParameters factoryParameters = new OutboundConnectionFactoryParameters(
                inboundExecutionPool,
                networkContexts,
                maximumMessageSize,
                cascadeDriver,
                reverseSecondaryConnector);
        return new OutboundConnectionFactoryImpl(
                multiplexerSource,
                messageQueueFactory,
                flowControlBuilder,
                factoryParameters);
    }

    /**
     * Package private constructor.
     */
    OutboundConnectionFactoryImpl(
            MultiplexerSource<?> multiplexerSource,
            ClientOutboundMessageQueueFactory messageQueueFactory,
            FlowControlBuilder flowControlBuilder,
            OutboundConnectionFactoryParameters factoryParameters) {

        this.multiplexerSource = multiplexerSource;
        this.messageQueueFactory = messageQueueFactory;
        this.flowControlBuilder = flowControlBuilder;
        this.factoryParameters = factoryParameters;
    }

    /**
     * An IOException from the cascade driver propagates, and no pending connection is created. The
     * method declares only IOException, which is narrower than the interface allows.
     */
    @Override
    public PendingConnection connectMessageChannel(
        List<ServerDetails> connectionInfoList,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener handshakeEventListener
    ) throws IOException {
        // The context is chosen before connecting and then stored in the pending connection, so
        // the connection is later completed with this same context's selector.
        final NetworkContext networkContext = factoryParameters.getNetworkContexts().next();
        final ConnectionHandshakeResult result =
            factoryParameters.getCascadeDriver().connect(
                connectionInfoList,
                networkContext,
                connectionRequest,
                handshakeEventListener,
                factoryParameters.getMaximumMessageSize());

        // The server list and listener are kept here so the connection can build reconnection
        // parameters from them.
        return new PendingConnectionImpl(
            result,
            networkContext,
            connectionRequest,
            connectionInfoList,
            handshakeEventListener
        );
    }

    @Override
    public OutboundConnectionFactory.PendingConnection connectReverseMessageChannel(
        ServerDetails serverDetails,
        ConnectionRequest connectionRequest,
        ConnectionHandshakeEventListener handshakeEventListener,
        NetworkChannel networkChannel
    ) throws IOException {

        // The reverse connection takes its network context from the parent channel, not from the
        // pool.
        final NetworkContext networkContext = networkChannel.networkContext();
        final ConnectionHandshakeResult result =
            factoryParameters.getReverseSecondaryConnector().connect(
                networkChannel,
                serverDetails,
                networkContext,
                connectionRequest,
                handshakeEventListener,
                factoryParameters.getMaximumMessageSize());

        // The short constructor leaves the server list and listener null, so a reverse connection
        // gets no reconnection parameters.
        return new PendingConnectionImpl(
            result,
            networkContext,
            connectionRequest
        );
    }

    /**
     * A pending connection.
     */
    private final class PendingConnectionImpl implements OutboundConnectionFactory.PendingConnection {

        // Allow pending connection to only create a connection once.
        private final AtomicBoolean created;
        private final ConnectionHandshakeResult handshakeResult;
        private final NetworkContext networkContext;
        private final ConnectionRequest connectionRequest;
        /**
         * Null for reverse connections; createConnection checks this to decide whether to build
         * reconnection parameters.
         */
        private final List<ServerDetails> serverDetailsList;
        /**
         * Null for reverse connections; it is only read together with a non-null server list.
         */
        private final ConnectionHandshakeEventListener connectionHandshakeEventListener;

        private PendingConnectionImpl(
                ConnectionHandshakeResult handshakeResult,
                NetworkContext networkContext,
                ConnectionRequest connectionRequest,
                List<ServerDetails> serverDetailsList,
                ConnectionHandshakeEventListener connectionHandshakeEventListener) {

            this.handshakeResult = handshakeResult;
            this.networkContext = networkContext;
            this.connectionRequest = connectionRequest;
            this.serverDetailsList = serverDetailsList;
            this.connectionHandshakeEventListener = connectionHandshakeEventListener;
            created = new AtomicBoolean(false);
        }

        private PendingConnectionImpl(
                ConnectionHandshakeResult handshakeResult,
                NetworkContext networkContext,
                ConnectionRequest connectionRequest) {
            // Delegates with null server list and listener.
            this(handshakeResult, networkContext, connectionRequest, null, null);
        }

        @Override
        public ConnectionResponse getResponse() {
            // Reads from the stored handshake result, so it can be called any number of times,
            // before or after the connection is created.
            return handshakeResult.getConnectionResponse();
        }

        @Override
        public OutboundConnection createConnection(
                OutboundQueueConfiguration outboundQueueConfiguration,
                int recoveryBufferSize,
                OutboundConnectionCallbacks connectionCallbacks,
                OutboundConnectionMessageHandler messageHandler,
                Object inboundThreadKey) {
            // compareAndSet lets exactly one caller across threads go on. The flag is set before
            // any work is done, so every later call throws, even if the first call failed part way
            // through.
            if (!created.compareAndSet(false, true)) {
                throw new IllegalStateException("The connection has already been created");
            }

            final ConnectionResponse response = handshakeResult.getConnectionResponse();

            // Each connection gets a fresh queue and a fresh set of pending operations. The flow
            // measurement reads both, so flow control tracks only this connection.
            final OutboundMessageQueue messageQueue = messageQueueFactory.create(outboundQueueConfiguration);
            final PendingOperations pendingOperations = new PendingOperationsImpl();

            final FlowControl flowControl = flowControlBuilder.with(
                    new MultiplexerFlowMeasurement(messageQueue, pendingOperations)).build();

            // The connection draws the next multiplexer from the source and receives the server
            // details that the handshake actually connected to.
            final OutboundConnectionImpl connection = new OutboundConnectionImpl(
                    multiplexerSource.nextMultiplexer(),
                    messageQueue,
                    flowControl,
                    pendingOperations,
                    factoryParameters,
                    new OutboundConnectionParameters(
                            handshakeResult.getServerDetails(),
                            connectionRequest.getReconnectionTimeout(),
                            messageHandler,
                            connectionCallbacks),
                    serverDetailsList != null ? new ReconnectionParameters(
                            serverDetailsList,
                            connectionHandshakeEventListener,
                            connectionRequest.getConnectionType(),
                            connectionRequest.getCapabilities()
                    ) : null,
                    response,
                    recoveryBufferSize,
                    inboundThreadKey);

            // Hands over the handshake result and the selector of the network context chosen at
            // connect time, with a callback that does nothing.
            connection.completeConnection(connectionRequest, handshakeResult, networkContext.getSelector(), r -> {});

            return connection;
        }
    }
}
