/*
 * Builds one client session per call to create from its session attributes. It derives the server
 * list, optional HTTP proxy negotiators, a reconnection strategy, a new conversation set with flow
 * measurement, and an outbound connection factory. It then hands these, with the collaborators
 * held since construction, to a new V4InternalSession. The constructor-held objects, including the
 * message queue factory, are passed unchanged to every session this instance creates. The
 * conversation set, ID generator and flow measurement are made fresh on each call. No field is
 * reassigned after construction, so create may be called any number of times.
 */
package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.api.internal.connection.ServerDetailsFactory;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.internal.session.SessionConversationSetFactory;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.command.client.v4.reconnect.DelayedReconnectionStrategy;
import com.dortaria.diffusion.command.client.v4.reconnect.ImmediateAbortReconnectionStrategy;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.comms.connection.CascadeDriver;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.comms.connection.NetworkContextPool;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactoryImpl;
import com.dortaria.diffusion.comms.connection.ReverseSecondaryConnector;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.conversation.ConversationIdGenerator;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.ConversationSetFactory;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.flowcontrol.FlowControlBuilder;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactory;
import com.dortaria.diffusion.messagequeue.ClientOutboundMessageQueueFactoryImpl;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.proxy.HTTPProxyNegotiator;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;

import java.util.List;

/**
 * The {@link V4SessionFactory} creates {@link V4InternalSession}s.
 *
 */
public class V4SessionFactory implements InternalSessionFactory {

    /**
     * Shared by every session: its default inbound pool goes to the connection factory, and the
     * whole set goes to the session and possibly to a delayed reconnection strategy.
     */
    private final CommonThreadPools threadPools;
    private final ServiceDefinitionRegistry serviceDefinitions;
    private final SerialisationContext serialisers;
    private final ConversationSetFactory conversationSetFactory;
    /**
     * Not used directly; on each create it is bound to that session's flow measurement, giving a
     * separate flow control per connection factory.
     */
    private final FlowControlBuilder flowControlBuilder;
    private final MultiplexerSource<Multiplexer> multiplexerSource;

    /**
     * Built here rather than injected, so one queue factory instance serves the connection
     * factories of all sessions from this session factory.
     */
    private final ClientOutboundMessageQueueFactory messageQueueFactory =
            new ClientOutboundMessageQueueFactoryImpl();

    private final NetworkContextPool networkContexts;

    private final CascadeDriver cascadeDriver;

    private final ReverseSecondaryConnector reverseSecondaryConnector;

    /**
     * Constructor.
     *
     * @param threadPools a thread pool set to schedule work on.
     * @param serviceDefinitions the definitions of known services.
     * @param serialisers the serialisation context to use for the service.
     * @param conversationSetFactory the factory used to generate each session's
     * ConversationSet.
     * @param flowControlBuilder builder for the ConversationSetFlowMeasurement
     * @param multiplexerSource for creating new multiplexers
     * @param networkContexts the networkContexts
     * @param cascadeDriver for passing channel create requests
     * @param reverseSecondaryConnector for negotiating secondary connections
     */
    public V4SessionFactory(
            final CommonThreadPools threadPools,
            final ServiceDefinitionRegistry serviceDefinitions,
            final SerialisationContext serialisers,
            final ConversationSetFactory conversationSetFactory,
            final FlowControlBuilder flowControlBuilder,
            final MultiplexerSource<Multiplexer> multiplexerSource,
            final NetworkContextPool networkContexts,
            final CascadeDriver cascadeDriver,
            final ReverseSecondaryConnector reverseSecondaryConnector) {
        // Stores the collaborators exactly as given, with no null checks or copies; create later
        // passes them by reference.
        this.threadPools = threadPools;
        this.serviceDefinitions = serviceDefinitions;
        this.serialisers = serialisers;
        this.conversationSetFactory = conversationSetFactory;
        this.flowControlBuilder = flowControlBuilder;
        this.multiplexerSource = multiplexerSource;
        this.networkContexts = networkContexts;
        this.cascadeDriver = cascadeDriver;
        this.reverseSecondaryConnector = reverseSecondaryConnector;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InternalSession create(
            final SessionAttributes sessionAttributes,
            final MutableServiceRegistry serviceRegistry,
            final SessionActivityMonitor sessionActivityMonitor,
            final TopicRouting topicRouting,
            final ConnectionHandshakeEventListener cascadeEventListener) {
        // The same list is decorated with proxy connectors below and then passed to the session,
        // so those connectors are seen by the session.
        final List<ServerDetails> serverDetailsList = ServerDetailsFactory.create(sessionAttributes);
        final String proxyHost = sessionAttributes.getHttpProxyHost();
        final int proxyPort = sessionAttributes.getHttpProxyPort();
        // A proxy is used only when a host is set and the port is not negative; port 0 passes this
        // test, while a null host or a port of -1 leaves the server details without a proxy
        // connector from this method.
        if (proxyHost != null && proxyPort >= 0) {
            // One challenge handler is built and shared by all negotiators in the list, so proxy
            // authentication state is common to every server of this session.
            final HTTPProxyAuthentication.ChallengeHandler challengeHandler = sessionAttributes
                    .getHttpProxyAuth()
                    .createHandler(sessionAttributes);
            // Each server gets its own negotiator, built from the proxy address, the shared
            // handler, a fixed 2000 and the session's output and input buffer sizes.
            for (ServerDetails serverDetails: serverDetailsList) {
                serverDetails.setProxyConnector(
                        new HTTPProxyNegotiator(
                                proxyHost,
                                proxyPort,
                                challengeHandler,
                                2000,
                                sessionAttributes.getOutputBufferSize(),
                                sessionAttributes.getInputBufferSize()));
            }
        }

        // The timeout is read before choosing a strategy because it selects the default strategy
        // and is also handed to the session whichever strategy wins.
        final int reconnectionTimeout = sessionAttributes.getReconnectionTimeout();
        final ReconnectionStrategy configured = sessionAttributes.getReconnectionStrategy();
        final ReconnectionStrategy reconnectionStrategy;
        // A strategy set in the attributes always takes precedence, even when the timeout is 0;
        // for example, a null strategy with a timeout of 30000 gives a delayed strategy, and a
        // null strategy with a timeout of 0 or -1 gives an immediate abort.
        if (configured != null) {
            reconnectionStrategy = configured;
        } else if (reconnectionTimeout > 0) {
            reconnectionStrategy = new DelayedReconnectionStrategy(threadPools);
        } else {
            reconnectionStrategy = new ImmediateAbortReconnectionStrategy();
        }

        // A new ID generator per call keeps conversation IDs counted separately for each session,
        // and the factory is also passed to the session so it can create further conversation
        // sets.
        final SessionConversationSetFactory sessionConversationSetFactory =
                new SessionConversationSetFactory(
                        conversationSetFactory,
                        new ConversationIdGenerator());

        // This single set is shared by the flow measurement and the session, so the measurement
        // observes the conversations the session actually uses.
        final ConversationSet conversations = sessionConversationSetFactory.newConversationSet();
        // The same limit is applied twice, to the flow measurement and to the outbound queue
        // configuration, so both bounds stay equal for this session.
        final int maximumQueueSize = sessionAttributes.getMaximumQueueSize();
        final ConversationSetFlowMeasurement conversationFlowMeasurement =
                new ConversationSetFlowMeasurement(
                        conversations,
                        maximumQueueSize);

        // The connection factory gets this session's flow control and maximum message size, plus
        // the shared network contexts, multiplexers, queue factory, inbound pool, cascade driver
        // and reverse secondary connector.
        final OutboundConnectionFactory connectionFactory =
                OutboundConnectionFactoryImpl.createOutboundConnectionFactory(
                        networkContexts,
                        multiplexerSource,
                        messageQueueFactory,
                        flowControlBuilder.with(conversationFlowMeasurement),
                        threadPools.getDefaultInboundThreadPool(),
                        cascadeDriver,
                        reverseSecondaryConnector,
                        sessionAttributes.getMaximumMessageSize());

        // The session takes ownership of everything built above; its outbound queue uses the
        // default configuration changed only in maximum queue size, and the recovery buffer size
        // comes straight from the attributes.
        return new V4InternalSession(
                connectionFactory,
                threadPools,
                serialisers,
                sessionConversationSetFactory,
                conversations,
                conversationFlowMeasurement,
                serviceRegistry,
                serviceDefinitions,
                OutboundQueueConfiguration
                        .DEFAULT_QUEUE_CONFIGURATION
                        .withMaximumQueueSize(maximumQueueSize),
                serverDetailsList,
                reconnectionStrategy,
                reconnectionTimeout,
                sessionAttributes.getRecoveryBufferSize(),
                sessionActivityMonitor,
                topicRouting,
                cascadeEventListener);
    }
}
