package com.dortaria.diffusion.command.client.v4;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.session.AbstractInternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionConversationSetFactory;
import com.dortaria.diffusion.client.session.ServerInitializingException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.Session.State;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceLocator;
import com.dortaria.diffusion.command.services.ServiceDefinitionRegistry;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.comms.connection.OutboundConnection;
import com.dortaria.diffusion.comms.connection.OutboundConnectionCallbacks;
import com.dortaria.diffusion.comms.connection.OutboundConnectionFactory;
import com.dortaria.diffusion.comms.connection.OutboundConnectionMessageHandler;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagequeue.OutboundQueueConfiguration;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.diffusion.v4.SessionDisconnectedException;
import com.dortaria.diffusion.v4.adapters.InboundServiceContext;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of a client session.
 *
 * <P>
 * Instances of this class are only ever made visible to client code via the immutable {@link Session} interface thus
 * ensuring thread safety at the client API level.
 *
 */
@ThreadSafe
final class V4InternalSession extends AbstractInternalSession {
    private static final Logger LOG = I18nLogger.getLogger(V4InternalSession.class);

    /**
     * The factory used to create new connection.
     */
    private final OutboundConnectionFactory connectionFactory;

    /**
     * locator for command service sender.
     */
    private final ServiceLocator commandServiceLocator;

    /**
     * used for incoming topic messages.
     */
    private final TopicRouting topicRouting;

    /**
     * the handshake listener.
     */
    private final ConnectionHandshakeEventListener connectionHandshakeEventListener;

    /**
     * adapter for inbound service messages.
     */
    private final ServiceAdapter<InternalSession> serviceAdapter;

    /**
     * the message queue configuration to use with the connection to the server.
     */
    private final OutboundQueueConfiguration queueConfiguration;

    /**
     * The active server connection.
     */
    private volatile OutboundConnection connection;

    /**
     * the list of addresses for the servers to connect to.
     */
    private final List<ServerDetails> serverDetails;

    /**
     * The strategy for reconnection.
     */
    private final ReconnectionStrategy reconnectionStrategy;

    /**
     * The thread pool(s) for this client instance.
     */
    private final CommonThreadPools threadPools;

    /**
     * the timeout for reconnection attempts.
     */
    private final int reconnectionTimeout;

    /**
     * the {@link SessionActivityMonitor}.
     */
    private final SessionActivityMonitor sessionActivityMonitor;

    /**
     * the recovery buffer size offered by the connection to the server.
     */
    private final int recoveryBufferSize;

    /**
     * The response to the connection from the server or {@code null} if not currently connected.
     */
    private volatile ConnectionResponse connectionResponse = null;

    /**
     * The session properties in place when the request was sent.
     */
    private volatile Map<String, String> suppliedSessionProperties = null;

    /**
     * @param connectionFactory the connection factory to be used for this session
     * @param threadPools the thread pool to use
     * @param serialisers the context holding serialisers for the session
     * @param conversationSetFactory creates the root conversation set
     * @param conversations the root conversation set
     * @param conversationFlowMeasurement the flow measurement implementation to use
     * @param serviceRegistry the registry to use for server->client service requests.
     * @param serviceDefinitions the service definitions
     * @param queueConfiguration the outbound message queue configuration to use for the connection to the server
     * @param serverDetails the list of server addresses for the session
     * @param reconnectionStrategy the reconnection strategy for the session
     * @param reconnectionTimeout the reconnection timeout for the session
     * @param recoveryBufferSize the recovery buffer size offered by the client to the server
     * @param sessionActivityMonitor the activity monitor for the session
     * @param topicRouting handles incoming topic messages
     * @param connectionHandshakeEventListner notified when handshake events occur
     */
    V4InternalSession(
            final OutboundConnectionFactory connectionFactory,
            final CommonThreadPools threadPools,
            final SerialisationContext serialisers,
            final SessionConversationSetFactory conversationSetFactory,
            final ConversationSet conversations,
            final ConversationSetFlowMeasurement conversationFlowMeasurement,
            final MutableServiceRegistry serviceRegistry,
            final ServiceDefinitionRegistry serviceDefinitions,
            final OutboundQueueConfiguration queueConfiguration,
            final List<ServerDetails> serverDetails,
            final ReconnectionStrategy reconnectionStrategy,
            final int reconnectionTimeout,
            final int recoveryBufferSize,
            final SessionActivityMonitor sessionActivityMonitor,
            final TopicRouting topicRouting,
            final ConnectionHandshakeEventListener connectionHandshakeEventListner) {
        super(conversationSetFactory, conversations, conversationFlowMeasurement);
        this.connectionFactory = connectionFactory;
        this.threadPools = threadPools;
        this.queueConfiguration = queueConfiguration;
        this.serverDetails = serverDetails;
        this.reconnectionStrategy = reconnectionStrategy;
        this.reconnectionTimeout = reconnectionTimeout;
        this.recoveryBufferSize = recoveryBufferSize;
        this.sessionActivityMonitor = sessionActivityMonitor;
        this.topicRouting = topicRouting;
        this.connectionHandshakeEventListener = connectionHandshakeEventListner;
        final V4ClientInboundServiceContext context = new V4ClientInboundServiceContext();
        this.serviceAdapter = new ServiceAdapter<InternalSession>(
            serviceRegistry,
            serviceDefinitions,
            serialisers,
            context);
        this.commandServiceLocator = new V4ServiceLocator(this, serialisers, this::send);
    }

    /**
     * Connect this session using the given properties.
     *
     * @param requestedProtocol the protocol to use
     * @param connectionType the client type to report to the server
     * @param principal the user to make the connection for
     * @param credentials the credentials to use
     * @param sessionProperties properties to supply on session establishment
     * @param serverUUID the UUID of the server that the client expects to connect to. Supply {@code null} to disable
     *        check.
     */
    @Override
    public void connect(
            final ProtocolVersion requestedProtocol,
            final InternalConnectionType connectionType,
            final String principal,
            final Credentials credentials,
            final Map<String, String> sessionProperties,
            final String serverUUID) {
        doConnect(requestedProtocol, connectionType, principal, credentials, sessionProperties, serverUUID, null);
    }

    @Override
    public void connectReverse(
            final NetworkChannel networkChannel,
            final ProtocolVersion requestedProtocol,
            final InternalConnectionType connectionType,
            final String principal,
            final Credentials credentials,
            final Map<String, String> sessionProperties,
            final String serverUUID) {
        doConnect(
            requestedProtocol,
            connectionType,
            principal,
            credentials,
            sessionProperties,
            serverUUID,
            networkChannel);
    }

    /**
     * Connect this session using the given properties.
     *
     * @param requestedProtocol the protocol to use
     * @param connectionType the client type to report to the server
     * @param principal the user to make the connection for
     * @param credentials the credentials to use
     * @param sessionProperties properties to supply on session establishment
     * @param serverUUID the UUID of the server that the client expects to connect to. Supply {@code null} to disable
     *        check.
     * @param networkChannel the network channel to use for the connection. Or null for a regular forwards connection
     */
    private void doConnect(
            final ProtocolVersion requestedProtocol,
            final InternalConnectionType connectionType,
            final String principal,
            final Credentials credentials,
            final Map<String, String> sessionProperties,
            final String serverUUID,
            final NetworkChannel networkChannel) {
        LOG.trace("connecting {}", this);

        final ConnectionRequest request = new ConnectionRequest(
            requestedProtocol,
            connectionType,
            ConnectionCapabilities.UNIFIED_ALL_CAPABILITIES,
            principal,
            credentials,
            sessionProperties,
            reconnectionTimeout,
            serverUUID);

        try {
            // A null channel means a forward connection that may try each entry in serverDetails;
            // a reverse connection uses only the first entry, so serverDetails must not be empty
            // here.
            final OutboundConnectionFactory.PendingConnection pendingConnection = networkChannel == null
                ? connectionFactory.connectMessageChannel(serverDetails, request, connectionHandshakeEventListener)
                : connectionFactory.connectReverseMessageChannel(
                    serverDetails.get(0),
                    request,
                    connectionHandshakeEventListener,
                    networkChannel);

            setPrincipal(principal);
            // The response is stored before the connection is created so that getSessionId and
            // getProtocolVersion return values as soon as the connection starts delivering
            // messages.
            connectionResponse = pendingConnection.getResponse();
            connection = pendingConnection.createConnection(
                queueConfiguration,
                recoveryBufferSize,
                new ConnectionCallbacksImpl(),
                new MessageHandlerImpl(),
                topicRouting);
            // Properties are recorded only after the connection is created, so a failed attempt
            // leaves getProposedSessionProperties returning the previous value, or null.
            suppliedSessionProperties = sessionProperties;
        }
        catch (final SessionException e) {
            // The session moves to CLOSED_FAILED before the exception is rethrown, so listeners
            // see the failure before the caller does.
            connectionFailed(e);
            throw e;
        }
        catch (final IOException e) {
            // All IOExceptions are transient
            connectionFailed(e);
            // Every IOException, including a refused connection or a timeout, is rethrown as a
            // transient establishment failure so the caller can decide to retry.
            throw new SessionEstablishmentTransientException(e);
        }

        // This runs only after a successful connection, because both catch blocks above rethrow.
        sessionActivityMonitor.onNewConnection(connection);
        // The listener closes the connection when the client closes the session, then removes
        // itself so that a later state change cannot close the connection twice.
        addListener(new InternalSession.InternalSessionListener() {
            @Override
            public void onSessionEvent(
                    final InternalSession self,
                    final State oldState,
                    final State newState) {
                if (newState == State.CLOSED_BY_CLIENT) {
                    connection.close();
                    removeListener(this);
                }
            }
        });

        // CONNECTED_ACTIVE is set last so that listeners see the new state only once the
        // connection, the activity monitor and the close listener are all in place.
        setState(State.CONNECTED_ACTIVE);
    }

    /**
     * Called when initial connection attempt fails.
     *
     * @param e the exception that caused the failure
     */
    private void connectionFailed(final Exception e) {
        LOG.debug("Failed to start session {}", this, e);
        setState(State.CLOSED_FAILED);
    }

    /**
     * Handle topic messages from the server.
     *
     * @param message the topic message from the server
     */
    private void messageFromServer(final ClientTopicMessage message) {
        final byte messageType = message.getMessageType();
        final int topicId = message.getTopicId();

        // 5 is a topic delta, 4 a topic value
        if (messageType == 5) {
            // A delta uses the shared body and a value uses getBody, so the two kinds of message
            // reach topic routing through different body accessors.
            topicRouting.notifyDelta(this, topicId, message.getBodyShared());
        }
        else {
            assert messageType == 4 : messageType;
            topicRouting.notifyValue(this, topicId, message.getBody());
        }
    }

    /**
     * @return the current Outbound Connection.
     */
    /* package */ OutboundConnection getConnection() {
        return connection;
    }

    @Override
    public ServiceLocator getServiceLocator() {
        return commandServiceLocator;
    }

    @Override
    public void onSystemPing() {
        sessionActivityMonitor.onSystemPing();
    }

    @Override
    public InternalSessionId getSessionId() {
        // connectionResponse is read once into a local so the null check and the use see the same
        // volatile read.
        final ConnectionResponse response = connectionResponse;
        if (response != null) {
            return connectionResponse.getSessionId();
        }
        else {
            return null;
        }
    }

    @Override
    public ProtocolVersion getProtocolVersion() {
        // connectionResponse is read once into a local so the null check and the use see the same
        // volatile read.
        final ConnectionResponse response = connectionResponse;
        if (response != null) {
            return connectionResponse.getProtocolVersion();
        }
        else {
            return null;
        }
    }

    @Override
    public Map<String, String> getProposedSessionProperties() {
        return suppliedSessionProperties;
    }

    @Override
    public String toString() {
        return String.format("V4InternalSession [%s, %s]", getState(), connection);
    }

    /**
     * The callbacks from the connection.
     */

    private final class ConnectionCallbacksImpl implements OutboundConnectionCallbacks {

        /**
         * the timeout task if waiting for reconnection.
         */
        @GuardedBy("this")
        private ScheduledFuture<?> scheduledReconnectTimeout;

        @Override
        public void onLost() {
            // State changes and the timeout field are guarded by this monitor, which is shared
            // with the success path in ReconnectionAttemptImplementation.start.
            synchronized (this) {
                sessionActivityMonitor.onConnectionClosed();

                // A zero or negative timeout disables reconnection. If setState refuses the move
                // to CLOSED_FAILED, the code falls through and tries RECOVERING_RECONNECT.
                if (reconnectionTimeout <= 0) {
                    if (setState(State.CLOSED_FAILED)) {
                        LOG.info("RECONNECT_DISABLED", connection);
                        connection.close();
                        return;
                    }
                }

                // A timeout is scheduled only when the state actually changes to recovering. A
                // repeated onLost after a failed attempt does not reschedule it, so the first
                // deadline still holds.
                if (setState(State.RECOVERING_RECONNECT)) {
                    LOG.trace("{}: scheduling timeout", V4InternalSession.this);
                    // Example: with reconnectionTimeout 5000, the session fails 5 s after the
                    // first loss unless a reconnection succeeds before then.
                    scheduledReconnectTimeout = threadPools
                        .getBackgroundThreadPool()
                        .schedule(this::onReconnectTimeout, reconnectionTimeout, TimeUnit.MILLISECONDS);
                }
            }

            // Initiate reconnection on background thread
            threadPools.getBackgroundThreadPool().execute(
                () -> reconnectionStrategy.performReconnection(new ReconnectionAttemptImplementation()));
        }

        /**
         * Handles timeout when waiting for reconnection to complete.
         */
        private void onReconnectTimeout() {
            // setState fails if a reconnection has already set CONNECTED_ACTIVE, so a late timeout
            // leaves a recovered session alone.
            if (setState(State.CLOSED_FAILED)) {
                LOG.info("RECONNECT_TIMEOUT_REACHED", connection);
                connection.close();
            }
        }

        @Override
        public void onMaximumMessageSizeExceeded() {
            sessionActivityMonitor.onConnectionClosed();

            // The error is reported only if this call actually moved the session to CLOSED_FAILED,
            // so a session that is already closed raises no error.
            if (setState(State.CLOSED_FAILED)) {
                getErrorHandler().notifyError(
                    MessageChannelClosedReason.MESSAGE_TOO_LARGE::name);
            }
        }

        @Override
        public void onClosed() {
            sessionActivityMonitor.onConnectionClosed();

            if (setState(State.CLOSED_BY_SERVER)) {
                LOG.debug("{}: serverDisconnected", V4InternalSession.this);
            }
        }

        /**
         * The reconnection attempt implementation, as passed to the reconnection strategy.
         */
        private final class ReconnectionAttemptImplementation implements ReconnectionStrategy.ReconnectionAttempt {

            @Override
            public void start() {
                // Any state other than recovering, for example after a timeout or a client close,
                // aborts the attempt rather than reconnecting.
                if (getState() == State.RECOVERING_RECONNECT) {
                    LOG.debug("{}: attempting reconnect", V4InternalSession.this);
                    try {
                        connection.reconnect(this::onReconnection);
                        // The monitor makes the state change and the timeout cancellation atomic
                        // with respect to onLost and onReconnectTimeout.
                        synchronized (ConnectionCallbacksImpl.this) {
                            sessionActivityMonitor.onNewConnection(connection);
                            // Could have timed out?
                            if (setState(State.CONNECTED_ACTIVE)) {
                                LOG.trace("{}: clearing timeout", V4InternalSession.this);
                                // The timeout is cancelled only when this attempt set the state,
                                // so a timeout that has already fired keeps the session closed.
                                scheduledReconnectTimeout.cancel(true);
                                scheduledReconnectTimeout = null;
                            }
                        }
                    }
                    catch (final IOException | SessionEstablishmentTransientException ex) {
                        // A failed reconnection attempt is handled as a loss, so initiate another reconnection.
                        logTransientException(ex);
                        // onLost schedules a fresh attempt through the strategy. The original
                        // timeout stays in force because the state is already recovering.
                        onLost();
                    }
                    catch (final SessionException ex) {
                        if (LOG.isWarnEnabled()) {
                            LOG.warn(
                                "RECONNECT_REJECTED_BY_SERVER",
                                connection,
                                ex.getLocalizedMessage());
                        }
                        // A non-transient rejection ends the session without further attempts.
                        abort();
                    }
                }
                else {
                    abort();
                }
            }

            private void logTransientException(final Exception ex) {
                if (LOG.isWarnEnabled()) {
                    // Both the exception and its cause are checked, because a transient exception
                    // may wrap a network exception.
                    if (isStackTraceSuppressed(ex.getCause()) || isStackTraceSuppressed(ex)) {
                        // no point spamming the logs with these exceptions
                        LOG.warn(
                            "RECONNECT_FAILED",
                            connection,
                            ex.getLocalizedMessage());
                    }
                    else {
                        // this is probably an unexpected error
                        LOG.warn(
                            "RECONNECT_FAILED",
                            connection,
                            ex.getLocalizedMessage(),
                            ex);
                    }
                }
            }

            private boolean isStackTraceSuppressed(final Throwable ex) {
                // These are routine network or server-start failures, so they are logged without a
                // stack trace.
                return ex instanceof ServerInitializingException ||
                    ex instanceof ConnectException ||
                    ex instanceof SocketTimeoutException ||
                    ex instanceof ClosedChannelException ||
                    ex instanceof EOFException;
            }

            private void onReconnection(final ConnectionResponse reconnectionResponse) {
                // If messages were lost during reconnection, open conversations are failed with
                // SessionDisconnectedException and all topic subscriptions are dropped, because
                // their state can no longer be trusted.
                if (reconnectionResponse.getCode() == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS) {
                    // we lost messages on re-connection
                    // notify the conversations that they should be closed
                    replaceConversationSet(new SessionDisconnectedException());
                    topicRouting.notifyUnsubscriptionOfAllTopics();
                }
            }

            @Override
            public void abort() {
                setState(State.CLOSED_FAILED);
                connection.close();
            }
        }
    }

    /**
     * The message handler for the connection.
     */

    final class MessageHandlerImpl implements OutboundConnectionMessageHandler {

        @Override
        public void handleMessage(final Message message, final OutboundConnection outbound)
                throws ParseMessageException {
            LOG.trace("{}: messageFromServer - {}", this, message);

            try {
                // Flow measurement is disabled for the current thread while the message is
                // dispatched and is always re-enabled in the finally block, even when a
                // ParseMessageException is thrown.
                ConversationSetFlowMeasurement.disableForThread();

                if (message instanceof ClientTopicMessage) {
                    messageFromServer((ClientTopicMessage) message);
                }
                else if (message instanceof ServiceMessage) {
                    handleServiceMessage((ServiceMessage) message);
                }
                else if (message instanceof AbortNotificationMessage) {
                    // An abort notification from the server aborts the connection rather than
                    // passing the message on.
                    outbound.abort();
                }
                else {
                    throw new ParseMessageException("Unknown message type: " + message);
                }
            }
            finally {
                ConversationSetFlowMeasurement.enableForThread();
            }

        }
    }

    /**
     * Handle a service message from the server.
     *
     * @param message
     *            the service message.
     * @throws ParseMessageException Thrown if the message wasn't recognised
     */
    private void handleServiceMessage(final ServiceMessage message) throws ParseMessageException {
        serviceAdapter.handleServiceMessage(this, this::send, message);
    }

    /**
     * Sends the message on the connection if there is one.
     *
     * @param m the message to send
     */
    private void send(final Message m) {
        // connection is read once so that a concurrent change of connection cannot cause a null
        // dereference. Messages are silently dropped before the first connection exists.
        final OutboundConnection c = connection;
        if (c != null) {
            c.sendMessage(m);
        }
    }

    private static final class V4ClientInboundServiceContext implements InboundServiceContext<InternalSession> {

        @Override
        public ProtocolVersion getProtocolVersion(final InternalSession session) {
            return session.getProtocolVersion();
        }

        @Override
        public ConversationSet getConversations(final InternalSession session) {
            return session.getConversations();
        }

        @Override
        public ClientType getClientType(final InternalSession session) {
            return ConnectionTypeProvider.clientType();
        }

        @Override
        public <C, R> void onRequest(
                final int serviceId,
                final ReadSerialiser<C> commandSerialiser,
                final ReadSerialiser<R> responseSerialiser,
                final CommandService<C, R, ? super InternalSession> service,
                final InternalSession session,
                final IBytesInputStream input,
                final CommandService.ServiceCallback<R> callback) throws IOException {
            // The command is deserialised here. The response serialiser is not used in this
            // method.
            service.onRequest(session, commandSerialiser.read(input), callback);
        }

        @Override
        public String toString() {
            return "Client service context";
        }
    }
}
