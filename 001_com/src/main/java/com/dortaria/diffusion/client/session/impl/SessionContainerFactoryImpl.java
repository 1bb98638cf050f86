/*
 * Builds a per-session child dependency container on top of a shared parent container, registers
 * the session's services in it, creates an internal session and connects it either directly or
 * over a supplied network channel. Both public entry points delegate to one private method and
 * differ only in whether a channel is passed. The caller's hook runs after the session is
 * registered in the container but before the container starts and the session connects, and its
 * return value is handed back. When the session closes, it is removed from the shared
 * outbound-session set and its container is disposed.
 */
package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.services.AuthenticatorRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.FilterResponseListenerImpl;
import com.dortaria.diffusion.client.internal.services.MissingTopicHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.MutableServiceRegistry;
import com.dortaria.diffusion.client.internal.services.NotifySubscriptionService;
import com.dortaria.diffusion.client.internal.services.NotifyUnsubscriptionService;
import com.dortaria.diffusion.client.internal.services.QueueEventHandlerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.RequestReceiverRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.RequestResponseService;
import com.dortaria.diffusion.client.internal.services.ServiceRegistryImpl;
import com.dortaria.diffusion.client.internal.services.SessionEventRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.TopicNotificationListenerRegistrationImpl;
import com.dortaria.diffusion.client.internal.services.ping.MonitoredPingService;
import com.dortaria.diffusion.client.internal.session.ClientSessionLocksImpl;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.InternalSessionFactory;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistryImpl;
import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.commands.ping.PingService;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.comms.connection.ConnectionHandshakeEventListener;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.connection.activity.monitor.SessionActivityMonitor;
import com.dortaria.diffusion.gateway.GatewayRegistryImpl;
import com.dortaria.diffusion.gateway.GatewayRequestService;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates session containers and starts outbound sessions.
 *
 */
@ThreadSafe
public final class SessionContainerFactoryImpl implements SessionContainerFactory {

    /**
     * The parent container.
     */
    private final MutablePicoContainer globalDependencies;

    /**
     * Hook to configure extra components into the session container.
     */
    private final Consumer<MutablePicoContainer> configureExtraSessionComponents;

    /**
     * Constructor.
     *
     * @param globalDependencies The parent container
     * @param configureExtraSessionComponents Hook to configure extra components into the session container
     */
    public SessionContainerFactoryImpl(
        MutablePicoContainer globalDependencies,
        Consumer<MutablePicoContainer> configureExtraSessionComponents) {

        this.globalDependencies = globalDependencies;
        // Applied once to each new session container, after the fixed components are registered
        // and before any component is looked up, so it can supply components such as the topic
        // routing.
        this.configureExtraSessionComponents = configureExtraSessionComponents;
    }

    @Override
    public <T> T startSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        String serverUUID,
        BiFunction<InternalSession, MutablePicoContainer, T> hook) {

        // A null channel makes the shared method take the ordinary connect path.
        return doStartSession(
            attributes,
            principal,
            credentials,
            sessionProperties,
            requestProtocolVersion,
            connectionType,
            serverUUID,
            null,
            hook);
    }

    @Override
    public <T> T startReverseSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        String serverUUID,
        NetworkChannel networkChannel,
        BiFunction<InternalSession, MutablePicoContainer, T> hook) {

        // A non-null channel makes the shared method connect in reverse mode over that channel.
        return doStartSession(
            attributes,
            principal,
            credentials,
            sessionProperties,
            requestProtocolVersion,
            connectionType,
            serverUUID,
            networkChannel,
            hook);
    }

    private <T> T doStartSession(
        SessionAttributes attributes,
        String principal,
        Credentials credentials,
        Map<String, String> sessionProperties,
        ProtocolVersion requestProtocolVersion,
        InternalConnectionType connectionType,
        String serverUUID,
        NetworkChannel networkChannel,
        BiFunction<InternalSession, MutablePicoContainer, T> hook) {
        // The registry is created before the container so the same instance can be registered as a
        // component and still be filled with services below.
        final MutableServiceRegistry services = new ServiceRegistryImpl();
        // The child container resolves anything it lacks from the parent container. Caching keeps
        // one instance per component within this container, so the lookups below return the same
        // objects that are injected into other components. Lifecycle support enables the later
        // start and dispose calls.
        final MutablePicoContainer sessionDependencies = new PicoBuilder(globalDependencies)
            .withLocking()
            .withCaching()
            .withConstructorInjection()
            .withLifecycle()
            .build()
            .addAdapter(new SessionFactoryImpl.SessionActivityMonitorProvider())
            .addComponent(attributes)
            .addComponent(GatewayRegistryImpl.class)
            .addComponent(AuthenticatorRegistrationImpl.class)
            .addComponent(ClientSessionLocksImpl.class)
            .addComponent(FilterResponseListenerImpl.class)
            .addComponent(MissingTopicHandlerRegistrationImpl.class)
            .addComponent(MutableServiceRegistry.class, services)
            .addComponent(QueueEventHandlerRegistrationImpl.class)
            .addComponent(RequestStreamRegistryImpl.class)
            .addComponent(RequestReceiverRegistrationImpl.class)
            .addComponent(RequestResponseService.class)
            .addComponent(SessionEventRegistrationImpl.class)
            .addComponent(TopicNotificationListenerRegistrationImpl.class)
            .addComponent(connectionType);

        // The topic routing is not in the fixed list, so it must come from this hook or from the
        // parent container.
        configureExtraSessionComponents.accept(sessionDependencies);

        // The same routing instance is passed to both subscription services, the session factory
        // and the final wiring step.
        final TopicRouting topicRouting = sessionDependencies.getComponent(TopicRouting.class);

        services.add(CommonServices.SYSTEM_PING, new MonitoredPingService());
        services.add(CommonServices.USER_PING, new PingService<>());
        services.add(CommonServices.NOTIFY_SUBSCRIPTION, new NotifySubscriptionService(topicRouting));
        services.add(CommonServices.NOTIFY_UNSUBSCRIPTION, new NotifyUnsubscriptionService(topicRouting));
        // Message sending is served by the container's cached request-response component, so any
        // component injected with it shares that instance.
        services.add(CommonServices.MESSAGING_SEND, sessionDependencies.getComponent(RequestResponseService.class));
        // The gateway request service is registered only for gateway-client connections.
        if (connectionType.isGatewayClient()) {
            services.add(
                CommonServices.GATEWAY_REQUEST,
                new GatewayRequestService(sessionDependencies.getComponent(GatewayRegistryImpl.class)));
        }

        // The session factory is shared across sessions and is taken from the parent container.
        final InternalSessionFactory factory = globalDependencies.getComponent(InternalSessionFactory.class);
        final InternalSession internalSession = factory.create(
            attributes,
            sessionDependencies.getComponent(MutableServiceRegistry.class),
            sessionDependencies.getComponent(SessionActivityMonitor.class),
            topicRouting,
            ConnectionHandshakeEventListener.LOGGING);
        
        final OutboundSessions outboundSessions =
            globalDependencies.getComponent(OutboundSessions.class);

        // Closing the session undoes its setup: it leaves the outbound set and its container is
        // disposed.
        internalSession.addListener(new ClosedSessionListener() {
            @Override
            public void onClosed() {
                outboundSessions.remove(internalSession);
                sessionDependencies.dispose();
            }
        });
        
        // The session is tracked as outbound before it connects.
        outboundSessions.add(internalSession);

        // Registering the session lets components created from here on, including during start,
        // receive it through constructor injection.
        sessionDependencies.addComponent(InternalSession.class, internalSession);

        // The hook sees a session that is not yet connected and a container that is not yet
        // started.
        final T result = hook.apply(internalSession, sessionDependencies);

        // Started before connecting so the session's components are running when the connection
        // begins.
        sessionDependencies.start();

        // The caller's map is copied rather than changed, and the environment entry overwrites any
        // value the caller gave for the same key.
        final Map<String, String> newSessionProperties = new HashMap<>(sessionProperties);
        // Peers using a protocol earlier than version 28 receive a placeholder instead of a
        // description of the runtime.
        if (requestProtocolVersion.isEarlierThan(ProtocolVersion.PROTOCOL_28_VERSION)) {
            newSessionProperties.put("$Environment", "<UNKNOWN>");
        } else {
            newSessionProperties.put("$Environment", SessionEnvironmentProperty.getEnvironmentProperty());
        }

        if (networkChannel == null) {
            internalSession.connect(
                requestProtocolVersion,
                connectionType,
                principal,
                credentials,
                newSessionProperties,
                serverUUID);
        } else {
            internalSession.connectReverse(
                networkChannel,
                requestProtocolVersion,
                connectionType,
                principal,
                credentials,
                newSessionProperties,
                serverUUID);
        }

        // Wiring happens after connect and uses the service locator of the now-connecting session.
        topicRouting.wireSesssionServices(services, internalSession.getServiceLocator());

        return result;
    }
}
