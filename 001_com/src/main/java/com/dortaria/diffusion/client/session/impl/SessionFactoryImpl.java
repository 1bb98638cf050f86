/*
 * Builds and opens client sessions. Each configuration call returns a new factory that shares the
 * same Context (global container, credentials factory and session container factory) and changes
 * one setting, so a configured factory can be kept and reused. Every open path ends in openSession
 * or in startReverseSession. The blocking forms run on the caller's thread, while the callback and
 * future forms hand the same work to the background pool taken from the global container.
 * openSession applies the initial retry strategy around tryOpenSession, which passes the settings
 * to the session container factory along with a hook that wraps the new internal session in a
 * SessionImpl. Gateway properties are checked and normalised into the properties map before each
 * open, except the reverse one.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.ConnectionTypeProvider;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.session.SessionEstablishmentException;
import com.dortaria.diffusion.client.session.SessionEstablishmentTransientException;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.client.session.reconnect.ReconnectionStrategy;
import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.connection.activity.monitor.ConnectionActivityMonitorFactory;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitorImpl;
import com.dortaria.diffusion.gateway.GatewayFrameworkSessionFactory;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.injectors.ProviderAdapter;

import java.net.SocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Immutable {@link SessionFactory} implementation.
 *
 * @see SessionFactory
 */
@Immutable
public final class SessionFactoryImpl implements ExtendedSessionFactory, GatewayFrameworkSessionFactory {
    /**
     * Read once, when the class loads. Boolean.getBoolean is true only if the system property
     * exists and equals "true", ignoring case. Any other value leaves the activity monitor
     * enabled.
     */
    private static final boolean DISABLE_ACTIVITY_MONITOR =
        Boolean.getBoolean("diffusion.activity.monitor.disable");

    // Adapts a plain open callback to the context callback form, the callback itself being the context.
    private static final SessionFactory.OpenContextCallback<SessionFactory.OpenCallback> CONTEXT_CALLBACK_ADAPTER = new OpenContextCallbackAdapter();

    private static final Logger LOG = I18nLogger.getLogger(SessionFactoryImpl.class);
    /**
     * These fields hold the whole configuration and are passed unchanged to every derived factory,
     * except the one value each configuration method replaces. theContext is the same object in
     * every factory derived from the one built by the public constructor.
     */
    private final Context theContext;
    private final String thePrincipal;
    private final Credentials theCredentials;
    private final Map<String, String> theProperties;
    private final SessionAttributesBuilder theAttributesBuilder;
    private final Session.Listener theListener;
    private final Session.ErrorHandler theErrorHandler;
    private final ProtocolVersion requestedProtocol;
    private final InternalConnectionType connectionType;
    private final String theServerUUID;

    /**
     * Constructor.
     */
    public SessionFactoryImpl(
        MutablePicoContainer globalDependencies,
        SessionContainerFactory sessionContainerFactory,
        Credentials.Factory credentialsFactory) {
        // The defaults are an empty principal, no credentials, an empty property map and default
        // attributes. There is no listener, no error handler and no server UUID. The protocol is
        // the current version, and the connection type is the one the provider reports.
        this(
            new Context(
                globalDependencies,
                credentialsFactory,
                sessionContainerFactory),
            "",
            credentialsFactory.noCredentials(),
            Collections.emptyMap(),
            SessionAttributesBuilder.DEFAULTS,
            null,
            null,
            ProtocolVersion.CURRENT_VERSION,
            ConnectionTypeProvider.connectionType(),
            null);
    }

    /**
     * Every configuration method ends here, so a factory's fields are never reassigned once it is
     * built; a new instance is made instead.
     */
    private SessionFactoryImpl(
        Context context,
        String principal,
        Credentials credentials,
        Map<String, String> properties,
        SessionAttributesBuilder attributesBuilder,
        Session.Listener listener,
        Session.ErrorHandler errorHandler,
        ProtocolVersion requestedProtocol,
        InternalConnectionType connectionType,
        String serverUUID) {

        theContext = context;
        thePrincipal = principal;
        theCredentials = credentials;
        theProperties = properties;
        theAttributesBuilder = attributesBuilder;
        theListener = listener;
        theErrorHandler = errorHandler;
        this.requestedProtocol = requestedProtocol;
        this.connectionType = connectionType;
        theServerUUID = serverUUID;
    }

    /**
     * Looked up from the global container on each call instead of being cached in a field. The
     * async and callback opens therefore use whatever pool CommonThreadPools returns at the time
     * of the call.
     */
    private ScheduledExecutorService backgroundThreadPool() {
        return theContext.globalDependencies
            .getComponent(CommonThreadPools.class)
            .getBackgroundThreadPool();
    }

    /**
     * The blocking open() runs on a background pool thread. If it throws, for example an
     * AuthenticationException, the returned future completes exceptionally instead of the
     * exception reaching the caller. Gateway validation also happens on that thread, so bad
     * gateway properties show up only as a failed future.
     */
    @Override
    public CompletableFuture<Session> openAsync() {
        return CompletableFuture
            .supplyAsync(this::open, backgroundThreadPool())
            .thenApply(Functions.identity());
    }

    @Override
    public CompletableFuture<Session> openAsync(String url) {
        // The null check runs on the caller's thread, so a null url throws at once instead of
        // failing the future.
        Objects.requireNonNull(url, "url is null");
        return CompletableFuture
            .supplyAsync(() -> open(url), backgroundThreadPool())
            .thenApply(Functions.identity());
    }

    @Override
    public <C> void open(
        String url,
        C context,
        OpenContextCallback<C> callback) throws IllegalArgumentException, IllegalStateException {
        // Gateway validation, the callback null check and build(url) all run on the caller's
        // thread before anything is submitted. Their exceptions therefore reach the caller
        // directly and never the callback. Validation comes first here, so bad gateway properties
        // are reported even when the callback is null.
        validateGatewayProperties(false);
        Objects.requireNonNull(callback, "callback is null");
        final SessionAttributes attributes = theAttributesBuilder.build(url);
        backgroundThreadPool().submit(
            new Runnable() {
                @Override
                public void run() {
                    final Session session;
                    try {
                        // AuthenticationException has to be caught before RuntimeException.
                        // openSession declares no checked exceptions, so AuthenticationException
                        // must be unchecked. With the catches swapped, the more specific one would
                        // be unreachable and would not compile.
                        session = openSession(attributes);
                    }
                    catch (AuthenticationException ex) {
                        // Authentication failures are reported as access denied, and any other
                        // runtime exception as a communication failure.
                        LOG.debug("Authentication Exception", ex);
                        callback.onError(context, ErrorReason.ACCESS_DENIED);
                        return;
                    }
                    catch (RuntimeException ex) {
                        LOG.debug("Session Exception", ex);
                        callback.onError(context, ErrorReason.COMMUNICATION_FAILURE);
                        return;
                    }
                    // Outside the try, so an exception from the caller's onOpened is not reported
                    // as a failure to open.
                    callback.onOpened(context, session);
                }
            });
    }

    @Override
    public Session open() throws
        IllegalStateException,
        SessionEstablishmentException,
        AuthenticationException {

        validateGatewayProperties(false);
        return openSession(theAttributesBuilder.build());
    }

    @Override
    public void open(OpenCallback callback) throws IllegalArgumentException, IllegalStateException {
        // The plain callback is passed in the context slot. The shared adapter then sends
        // onOpened(callback, session) on to callback.onOpened(session), so one stateless adapter
        // serves every caller.
        open(Objects.requireNonNull(callback, "callback is null"), CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public <C> void open(
        C context,
        OpenContextCallback<C> callback) throws IllegalStateException {

        // Same flow as the url form above, but the attributes are built without a url, and the
        // callback is checked before the gateway properties.
        Objects.requireNonNull(callback, "callback is null");
        validateGatewayProperties(false);

        final SessionAttributes attributes = theAttributesBuilder.build();
        backgroundThreadPool().submit(
            new Runnable() {
                @Override
                public void run() {
                    final Session session;
                    try {
                        session = openSession(attributes);
                    }
                    catch (AuthenticationException ex) {
                        LOG.debug("Authentication Exception", ex);
                        callback.onError(context, ErrorReason.ACCESS_DENIED);
                        return;
                    }
                    catch (RuntimeException ex) {
                        LOG.debug("Session Exception", ex);
                        callback.onError(context, ErrorReason.COMMUNICATION_FAILURE);
                        return;
                    }
                    callback.onOpened(context, session);
                }
            });
    }

    @Override
    public void open(
        String url,
        OpenCallback callback) throws IllegalArgumentException, IllegalStateException {
        // Like the no-url form, the plain callback becomes the context handed to the shared
        // adapter.
        open(url, Objects.requireNonNull(callback, "callback is null"), CONTEXT_CALLBACK_ADAPTER);
    }

    @Override
    public Session open(String url) {
        // Blocking. A transient failure can keep this thread sleeping through the whole retry
        // strategy before it returns or throws.
        validateGatewayProperties(false);
        return openSession(theAttributesBuilder.build(url));
    }

    @Override
    public Session openGatewayFramework() {
        // properties with an empty map gives a copy of this factory with a fresh HashMap of the
        // same entries. The normalised gateway values that validation writes go into that copy,
        // not into this factory's map.
        final SessionFactoryImpl factory = (SessionFactoryImpl) properties(Collections.emptyMap());
        // Passing true means a $GatewayType that starts with a dollar sign is accepted and kept
        // with its dollar sign.
        factory.validateGatewayProperties(true);
        return factory.openSession(theAttributesBuilder.build());
    }

    @Override
    public Session openReverse(String url, NetworkChannel networkChannel) {
        // Unlike the other opens, this checks no gateway properties and applies no retry strategy.
        // It starts the session over the supplied network channel with this factory's settings and
        // the same session hook.
        return theContext.sessionContainerFactory.startReverseSession(
            theAttributesBuilder.build(url),
            thePrincipal,
            theCredentials,
            theProperties,
            requestedProtocol,
            connectionType,
            theServerUUID,
            networkChannel,
            sessionHook());
    }

    /**
     * Validates the gateway configuration properties.
     * <p>
     * {@code $GatewayType} property allows the client to declare what type of
     * gateway (e.g. single or framework) it wants to be. {@code $GatewayId}
     * allows to associate a unique id within that type.
     * <p>
     * - Both properties should be specified otherwise an
     * {@link IllegalArgumentException} is thrown.
     * <br/>
     * - Required form for a framework gateway: {@code $GatewayType=$<some_alphanumeric>}
     * <br/>
     * - Required form for a single gateway : {@code $GatewayType=<some_alphanumeric>}
     * <p>
     * @param framework choose the required form for $GatewayType
     */
    private void validateGatewayProperties(boolean framework) {
        // For example, with neither key set nothing is checked. With only $GatewayId set to "a",
        // the method throws. With both set to " gw " and "id1", the values are trimmed, checked,
        // and stored back as "gw" and "id1".
        String gatewayType = theProperties.get("$GatewayType");
        String gatewayId = theProperties.get("$GatewayId");

        if (gatewayType == null && gatewayId == null) {
            return;
        }

        if (gatewayType == null || gatewayId == null) {
            throw new IllegalArgumentException(
                "$GatewayType and $GatewayId must both be specified");
        }

        // The trimmed values are what get checked and what get stored, so surrounding whitespace
        // is never sent.
        validateAndNormaliseGatewayType(gatewayType.trim(), framework);
        validateAndNormaliseGatewayId(gatewayId.trim());
    }

    /**
     * If {@code framework} is {@code false} then, the {@code $GatewayType} is
     * valid and normalised if the gatewayType property contains a non-empty
     * alphanumeric string including accepted special characters ({@code -_}
     * and space). If framework is {@code true}, then a GatewayType is also
     * valid if it contains the same pattern but preceded by a dollar sign
     * {@code $}.
     *
     * @param gatewayType The gateway type to validate and normalise on success
     * @param framework choose the required form for $GatewayType
     * @throws IllegalArgumentException when value is empty or not properly
     * formed
     */
    private void validateAndNormaliseGatewayType(String gatewayType, boolean framework) {
        String type;
        // Only the framework form strips one leading dollar sign before the pattern check. Take
        // "$edge_1": with framework true it is checked as "edge_1" and stored as "$edge_1". With
        // framework false the dollar sign stays in the value, fails the pattern and throws.
        if (framework && gatewayType.startsWith("$")) {
            type = gatewayType.substring(1);
        } else {
            type = gatewayType;
        }
        // isEmpty is tested on its own because the pattern uses "*", which would accept an empty
        // string. A value of just "$" in framework mode becomes empty after stripping and is
        // rejected here.
        if (type.isEmpty() || !type.matches("^[A-Za-z0-9-_ ]*$")) {
            throw new IllegalArgumentException("$GatewayType '" + type + "' is invalid - must be non empty alphanumeric");
        }
        // Framework values are stored with exactly one leading dollar sign, single gateway values
        // with none, whatever form the caller used.
        theProperties.put("$GatewayType", framework ? "$" + type : type);
    }

    /**
     * Validates a {@code $GatewayId} value.
     * <p>
     * If not empty, it is a valid value
     *
     * @param gatewayId GatewayId to validate
     * @throws IllegalArgumentException when value is empty
     */
    private void validateAndNormaliseGatewayId(String gatewayId) {
        // The caller has already trimmed the value, so an id made only of spaces counts as empty
        // and is rejected.
        if (gatewayId.isEmpty()) {
            throw new IllegalArgumentException("$GatewayId is empty");
        }
        theProperties.put("$GatewayId", gatewayId);
    }

    private Session openSession(SessionAttributes attributes) {
        // The strategy comes from the attributes built for this open. Attempts counts retries
        // after the first try, and interval is in milliseconds because of the sleep below.
        RetryStrategy retryStrategy = attributes.getInitialRetryStrategy();
        int attempts = retryStrategy.getAttempts();
        long interval = retryStrategy.getInterval();

        try {
            // Only SessionEstablishmentTransientException leads to a retry. Any other exception
            // from the first try, such as an authentication failure, reaches the caller straight
            // away.
            return tryOpenSession(attributes);
        }
        catch (SessionEstablishmentTransientException ex) {
            // If the number of retries is zero then just throw the exception
            if (attempts == 0) {
                throw ex;
            }

            // Otherwise retry the number of times specified
            if (attempts == Integer.MAX_VALUE) {
                // Integer.MAX_VALUE is treated as retrying indefinitely for logging, though the
                // loop below is still bounded by that count.
                LOG.info("SESSION_CONNECTION_RETRYING_INDEFINITELY", interval);
            }
            else {
                LOG.info("SESSION_CONNECTION_RETRYING", attempts, interval);
            }

            // Each pass sleeps first, then tries once. With attempts 3 and interval 500, a session
            // that keeps failing transiently is tried four times over about 1500 ms, and then the
            // exception below is thrown. A non-transient exception on any retry leaves the loop at
            // once.
            for (int i = 0; i < attempts; i++) {
                try {
                    // Wait the specified interval, then simply retry.
                    TimeUnit.MILLISECONDS.sleep(interval);
                    return tryOpenSession(attributes);
                }
                catch (SessionEstablishmentTransientException ex1) {
                    LOG.info("SESSION_CONNECTION_RETRY_FAILED", i + 1, interval);
                }
                catch (InterruptedException ex1) {
                    // An interrupt during the sleep stops retrying at once and is reported as an
                    // establishment failure that wraps the InterruptedException.
                    throw new SessionEstablishmentException(ex1);
                }
            }

            throw new SessionEstablishmentException(
                "Failed to establish session after retrying " +
                    attempts + " times at an interval of " + interval + " milliseconds");
        }
    }

    /**
     * A single attempt carrying all of this factory's settings. The hook runs when the container
     * factory has an internal session and its dependency container ready.
     */
    private Session tryOpenSession(SessionAttributes attributes) {
        return theContext.sessionContainerFactory.startSession(
            attributes,
            thePrincipal,
            theCredentials,
            theProperties,
            requestedProtocol,
            connectionType,
            theServerUUID,
            sessionHook());
    }

    /**
     * The type argument T is inferred from each call site, and the cast at the end is unchecked.
     * The hook is shared by startSession and startReverseSession.
     */
    private <T> BiFunction<InternalSession, MutablePicoContainer, T> sessionHook() {
        return (internalSession, sessionDependencies) -> {
            Session session =
                new SessionImpl(sessionDependencies, internalSession);

            // Registering the session in its own container lets components resolved from that
            // container depend on the Session.
            sessionDependencies.addComponent(session);

            // With no error handler configured, Session.ErrorHandler.Default is used, so the
            // internal session always gets an adapter with a real handler.
            internalSession.setErrorHandler(
                new ErrorHandlerAdapter(
                    session,
                    theErrorHandler != null ? theErrorHandler : new Session.ErrorHandler.Default()));

            // The listener is added before the hook returns. It is attached before the session is
            // handed back to any caller of open.
            if (theListener != null) {
                session.addListener(theListener);
            }

            return (T) session;
        };
    }

    @Override
    public SessionFactory principal(String principal) {
        return
            new SessionFactoryImpl(
                theContext,
                Objects.requireNonNull(principal, "principal is null"),
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory credentials(Credentials credentials) {
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                Objects.requireNonNull(credentials, "credentials is null"),
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory noCredentials() {
        // The credential shortcuts build credentials through the shared credentials factory and
        // then go through credentials(), which keeps its null check.
        return credentials(theContext.credentialsFactory.noCredentials());
    }

    @Override
    public SessionFactory password(String password) {
        return
            credentials(
                theContext.credentialsFactory.password(
                    Objects.requireNonNull(password, "password is null")));
    }

    @Override
    public SessionFactory customCredentials(byte[] bytes) {
        return
            credentials(
                theContext.credentialsFactory.custom(
                    Objects.requireNonNull(bytes, "bytes is null")));
    }

    @Override
    public SessionFactory connectionTimeout(int timeout) throws IllegalArgumentException {
        // Each attribute setter gets an updated builder from the current one and wraps it with
        // withAttributes. Any argument check it throws comes from the builder, and the factory is
        // left unchanged.
        return withAttributes(theAttributesBuilder.connectionTimeout(timeout));
    }

    @Override
    public SessionFactory initialRetryStrategy(RetryStrategy strategy) {
        return withAttributes(theAttributesBuilder.initialRetryStrategy(strategy));
    }

    @Override
    public SessionFactory noReconnection() {
        // No reconnection is expressed as a reconnection timeout of zero.
        return withAttributes(theAttributesBuilder.reconnectionTimeout(0));
    }

    @Override
    public SessionFactory reconnectionTimeout(int timeout) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.reconnectionTimeout(timeout));
    }

    @Override
    public SessionFactory reconnectionStrategy(ReconnectionStrategy strategy) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.reconnectionStrategy(strategy));
    }

    @Override
    public SessionFactory inputBufferSize(int size) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.inputBufferSize(size));
    }

    @Override
    public SessionFactory outputBufferSize(int size) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.outputBufferSize(size));
    }

    @Override
    public SessionFactory localSocketAddress(SocketAddress address) {
        return withAttributes(theAttributesBuilder.localSocketAddress(address));
    }

    @Override
    public SessionFactory sslContext(SSLContext sslContext) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.sslContext(sslContext));
    }

    @Override
    public SessionFactory writeTimeout(int timeout) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.writeTimeout(timeout));
    }

    @Override
    public SessionFactory maximumMessageSize(int size) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.maximumMessageSize(size));
    }

    @Override
    public SessionFactory httpProxy(String host, int port) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.httpProxy(host, port));
    }

    @Override
    public SessionFactory httpProxy(String host, int port, HTTPProxyAuthentication proxyAuthentication) throws
        IllegalArgumentException {
        return withAttributes(theAttributesBuilder.httpProxy(host, port, proxyAuthentication));
    }

    @Override
    public SessionFactory serverHost(String host) {
        return withAttributes(theAttributesBuilder.serverHost(host));
    }

    @Override
    public SessionFactory serverPort(int port) {
        return withAttributes(theAttributesBuilder.serverPort(port));
    }

    @Override
    public SessionFactory transports(SessionAttributes.Transport... transports) {
        return withAttributes(theAttributesBuilder.requestedTransports(transports));
    }

    @Override
    public SessionFactory secureTransport(boolean secureTransport) {
        return withAttributes(theAttributesBuilder.secureTransport(secureTransport));
    }

    @Override
    public SessionFactory requestPath(String requestPath) {
        return withAttributes(theAttributesBuilder.requestPath(requestPath));
    }

    @Override
    public SessionFactory listener(Session.Listener listener) {
        // null is allowed here and means no listener is added to opened sessions.
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                listener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory errorHandler(Session.ErrorHandler errorHandler) {
        // null is allowed here. The session hook then falls back to Session.ErrorHandler.Default.
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                errorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory recoveryBufferSize(int size) {
        return withAttributes(theAttributesBuilder.recoveryBufferSize(size));
    }

    @Override
    public SessionFactory maximumQueueSize(int size) throws IllegalArgumentException {
        return withAttributes(theAttributesBuilder.maximumQueueSize(size));
    }

    @Override
    public SessionFactory property(String key, String value) {
        // The map is copied before the put, so the factory this was called on keeps its own
        // properties. Setting the same key twice keeps the later value.
        final Map<String, String> propertyMap = new HashMap<>(theProperties);
        propertyMap.put(Objects.requireNonNull(key, "key is null"), Objects.requireNonNull(value, "value is null"));
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                propertyMap,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public SessionFactory properties(Map<String, String> properties) {
        final Map<String, String> propertyMap = new HashMap<>(theProperties);
        // Entries in the given map replace any existing entries with the same keys. A factory with
        // {"a":"1"} given {"a":"2","b":"3"} yields {"a":"2","b":"3"}.
        propertyMap.putAll(Objects.requireNonNull(properties, "properties is null"));
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                propertyMap,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public ExtendedSessionFactory requestedProtocol(ProtocolVersion protocol) {
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                protocol,
                connectionType,
                theServerUUID);
    }

    @Override
    public ExtendedSessionFactory requestedConnectionType(InternalConnectionType requestedConnectionType) {
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                requestedConnectionType,
                theServerUUID);
    }

    @Override
    public ExtendedSessionFactory serverUUID(String serverUUID) {
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                theAttributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                serverUUID);
    }

    /**
     * Every attribute setter ends here. Only the builder is replaced, and every other setting is
     * carried over.
     */
    private SessionFactory withAttributes(SessionAttributesBuilder attributesBuilder) {
        return
            new SessionFactoryImpl(
                theContext,
                thePrincipal,
                theCredentials,
                theProperties,
                attributesBuilder,
                theListener,
                theErrorHandler,
                requestedProtocol,
                connectionType,
                theServerUUID);
    }

    /**
     * PicoContainer's ProviderAdapter calls the method named provide and resolves its parameter
     * from the container. The disable flag is read when the class loads, so changing the system
     * property later has no effect.
     */
    public static final class SessionActivityMonitorProvider extends ProviderAdapter {
        public SessionActivityMonitor provide(ConnectionActivityMonitorFactory connectionActivityMonitorFactory) {
            if (DISABLE_ACTIVITY_MONITOR) {
                return SessionActivityMonitor.NOOP;
            }
            return new SessionActivityMonitorImpl(connectionActivityMonitorFactory);
        }
    }

    /**
     * Immutable container for context items so we don't pass a big long list of arguments about.
     */
    @Immutable
    private static final class Context {
        /**
         * All three are set once by the public constructor and shared by every factory derived
         * from it.
         */
        private final MutablePicoContainer globalDependencies;
        private final Credentials.Factory credentialsFactory;
        private final SessionContainerFactory sessionContainerFactory;

        Context(
            MutablePicoContainer globalDependencies,
            Credentials.Factory credentialsFactory,
            SessionContainerFactory sessionContainerFactory) {
            this.globalDependencies = globalDependencies;
            this.credentialsFactory = credentialsFactory;
            this.sessionContainerFactory = sessionContainerFactory;
        }
    }

    /**
     * Holds no state, so a single static instance is used for every plain-callback open. The
     * context argument it receives is always the caller's OpenCallback.
     */
    @Immutable
    private static class OpenContextCallbackAdapter implements OpenContextCallback<OpenCallback> {
        @Override
        public void onError(OpenCallback context, ErrorReason errorReason) {
            context.onError(errorReason);
        }

        @Override
        public void onOpened(OpenCallback context, Session session) {
            context.onOpened(session);
        }
    }
}
