/*
 * Wires up the shared dependency container behind the client API and hands out the factories,
 * builders and helpers that the public entry point exposes. A static factory picks the container:
 * the client one is built from classes listed in a classpath resource, the server one is supplied
 * by the caller, and the stub one starts empty. The constructor then registers a fixed set of
 * connection, data-type and topic components, plus a default topic selector parser if none is
 * present, and builds the session factory. The container is started lazily, at most once, the
 * first time a caller asks for the session factory or topic selectors, and only when the creating
 * factory requested it.
 */
package com.dortaria.diffusion.client.impl;

import com.dortaria.diffusion.cache.WeakValueCache;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.impl.DeprecatedRemoteServerBuilder;
import com.dortaria.diffusion.client.features.control.impl.PrimaryInitiatorBuilderImpl;
import com.dortaria.diffusion.client.features.control.impl.SecondaryAcceptorBuilderImpl;
import com.dortaria.diffusion.client.features.control.impl.SecondaryInitiatorBuilderImpl;
import com.dortaria.diffusion.client.features.control.impl.SessionEventParametersBuilder;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.internal.routing.InternedTopicSpecifications;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.impl.OutboundSessions;
import com.dortaria.diffusion.client.session.impl.ProxyAuthenticationFactoryImpl;
import com.dortaria.diffusion.client.session.impl.SessionContainerFactory;
import com.dortaria.diffusion.client.session.impl.SessionContainerFactoryImpl;
import com.dortaria.diffusion.client.session.impl.SessionFactoryImpl;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.topics.impl.TopicSelectorsImpl;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.command.client.v4.V4SessionFactory;
import com.dortaria.diffusion.comms.connection.CascadeDriverImpl;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactoryImpl;
import com.dortaria.diffusion.comms.connection.ReverseSecondaryConnectorImpl;
import com.dortaria.diffusion.connection.activity.monitor.ConnectionActivityMonitorFactoryImpl;
import com.dortaria.diffusion.constraints.ConstraintFactory;
import com.dortaria.diffusion.conversation.ConversationSetFactoryImpl;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.flowcontrol.QuadraticBackOffCalculator;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.session.impl.SessionIdImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableBuilder;
import com.dortaria.diffusion.statistics.metriccollectors.SessionMetricCollectorBuilder;
import com.dortaria.diffusion.statistics.metriccollectors.TopicMetricCollectorBuilder;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParser;
import com.dortaria.diffusion.topics.selectors.TopicSelectorParserImpl;
import com.dortaria.diffusion.util.concurrent.scheduled.Periodic;
import com.dortaria.diffusion.util.concurrent.scheduled.PeriodicTaskStarter;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.classloader.RegisteredImplementations;
import org.picocontainer.ComponentAdapter;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.PicoBuilder;
import org.picocontainer.parameters.CollectionComponentParameter;
import org.picocontainer.parameters.ComponentParameter;
import org.picocontainer.parameters.ConstantParameter;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;

import org.slf4j.Logger;

/**
 * Entry point for most features of the client API.
 *
 */
public final class SessionGlobalsImpl implements Diffusion.Implementation {
    /**
     * Logger for component-loading traces and for initialisation failures raised by
     * loadComponents.
     */
    private static final Logger LOG = I18nLogger.getLogger(SessionGlobalsImpl.class);

    /**
     * Built once in the constructor from the same container and session container factory, so
     * every session it creates shares these globals.
     */
    private final SessionFactory sessionFactory;
    /**
     * Set only by the constructor and cleared by requireServices; read and written only while
     * holding the dependencies monitor, so the container is started at most once.
     */
    @GuardedBy("dependencies")
    private boolean requiresStart;
    /**
     * Caching container, so each component type resolves to a single shared instance for the
     * lifetime of these globals.
     */
    private final MutablePicoContainer dependencies;

    private SessionGlobalsImpl(MutablePicoContainer globalContainer,
            Consumer<MutablePicoContainer> configureExtraSessionComponents,
            boolean requiresStart) {
        // True only for client globals; server and stub globals never start the container from
        // here.
        this.requiresStart = requiresStart;

        // The session container factory receives the global container and the per-session
        // configuration callback, so each session container can resolve global components and gets
        // the extra session components added to it.
        final SessionContainerFactory sessionContainerFactory = new SessionContainerFactoryImpl(
                globalContainer,
                configureExtraSessionComponents);
        // addComponent returns the same container, so the chain registers everything on
        // globalContainer and dependencies ends up as that object. Components registered only by
        // class are created lazily on first lookup, with constructor arguments resolved by type.
        dependencies = globalContainer
                .addComponent(NetworkChannelFactoryImpl.class)
                .addComponent(CascadeDriverImpl.class)
                .addComponent(ReverseSecondaryConnectorImpl.class)
                .addComponent(ConnectionActivityMonitorFactoryImpl.class)
                .addComponent(ConversationSetFactoryImpl.class)
                .addComponent(ConstraintFactory.class)
                .addComponent(CredentialsFactoryImpl.class)
                .addComponent(DataTypesImpl.class)
                .addComponent(
                        PeriodicTaskStarter.class,
                        PeriodicTaskStarter.class,
                        ComponentParameter.DEFAULT,
                        new CollectionComponentParameter(Periodic.class, true)
                )
                .addComponent(ProxyAuthenticationFactoryImpl.class)
                .addComponent(QuadraticBackOffCalculator.class)
                .addComponent(new OutboundSessions())
                .addComponent(sessionContainerFactory)
                .addComponent(TopicSelectorsImpl.class)
                .addComponent(TopicTypeToDataType.class)
                .addComponent(V4SessionFactory.class)
                .addComponent(
                        "ts-cache",
                        WeakValueCache.class,
                        new ConstantParameter(Long.valueOf(30000)))
                .addComponent(InternedTopicSpecifications.class);
        // Registers the default parser only when no loaded component already supplies a
        // TopicSelectorParser, so a component listed in the resource file can replace it without a
        // duplicate registration.
        if (dependencies.getComponentAdapters(TopicSelectorParser.class).isEmpty()) {
            globalContainer.addComponent(TopicSelectorParser.class, TopicSelectorParserImpl.class, new ComponentParameter("ts-cache"));
        }
        // getCredentialsFactory is called here before any start, so the credentials factory is
        // resolved during construction even when requiresStart is true.
        this.sessionFactory = new SessionFactoryImpl(globalContainer,
                sessionContainerFactory,
                getCredentialsFactory());
    }

    /* package private */ MutablePicoContainer getContainer() {
        return dependencies;
    }

    /**
     * Double-starting a lifecycle container would fail, so the flag is tested and cleared inside
     * the same synchronized block; concurrent first callers block until the start completes.
     */
    private void requireServices() {
        synchronized (dependencies) {
            if (requiresStart) {
                requiresStart = false;
                dependencies.start();
            }
        }
    }

    /**
     * Create a new {@link SessionGlobalsImpl} instance for use with the client
     * API.
     *
     * @return a new instance for the client API
     */
    public static SessionGlobalsImpl createClientSessionGlobals() {
        // Uses the two fixed resource names, one listing the global component classes and one
        // listing the per-session component classes.
        return createClientSessionGlobals(
                loadExtraSessionComponents(),
                "com/dortaria/diffusion/client/impl/global-components"
        );
    }

    /* package private */ static SessionGlobalsImpl createClientSessionGlobals(
            List<Class<?>> extraSessionComponents,
            String globalComponents) {
        // An empty list means the resource listed nothing or could not be found on this class
        // loader, and the client cannot work without these components, so construction stops here.
        List<Class<?>> components = loadComponents(globalComponents);
        if (components.isEmpty()) {
            throw new IllegalStateException("Client API components have not been loaded.");
        }
        // Locking makes the container usable from several threads, caching gives one instance per
        // component, and lifecycle lets the later start() call reach components that support it.
        MutablePicoContainer dependencies = new PicoBuilder()
                        .withLocking()
                        .withCaching()
                        .withConstructorInjection()
                        .withLifecycle()
                        .build();
        for (Class<?> feature : components) {
            // Listed classes that are themselves adapters are instantiated through their
            // no-argument constructor and added as adapters; every other class is registered as a
            // plain component.
            if (ComponentAdapter.class.isAssignableFrom(feature)) {
                try {
                    dependencies.addAdapter((ComponentAdapter<?>) feature.newInstance());
                } catch (InstantiationException | IllegalAccessException e) {
                    // A listed adapter without an accessible no-argument constructor is treated as
                    // impossible, so it fails loudly rather than being skipped.
                    throw new AssertionError(e);
                }
            } else {
                dependencies.addComponent(feature);
            }
        }
        return new SessionGlobalsImpl(
                dependencies,
                sessionContainer -> {
                    // Runs once per session container: the loaded session components are added
                    // first, then topic routing, which is client-only.
                    for (Object c : extraSessionComponents) {
                        sessionContainer.addComponent(c);
                    }
                    sessionContainer.addComponent(TopicRoutingImpl.class);
                },
                true);
    }

    /**
     * Create a new {@link SessionGlobalsImpl} instance for use with the server.
     *
     * @return a new instance for the server
     */
    public static SessionGlobalsImpl createServerSessionGlobals(
            MutablePicoContainer globalDependencies,
            Consumer<MutablePicoContainer> configureExtraSessionComponents) {
        // Loaded once here, so every server session container reuses the same list instead of
        // reading the resource again.
        final List<Class<?>> extraSessionComponents = loadExtraSessionComponents();
        return new SessionGlobalsImpl(
                globalDependencies,
                sessionContainer -> {
                    for (Object c : extraSessionComponents) {
                        sessionContainer.addComponent(c);
                    }
                    // Runs after the loaded components, so the caller's callback can add further
                    // session components after them.
                    configureExtraSessionComponents.accept(sessionContainer);
                },
                false);
    }

    /**
     * Creates a stub of the Diffusion client.
     * @return a stub session globals.
     */
    public static Diffusion.Implementation stubSessionGlobals() {
        // An empty container with no components from the resource files and a no-op session
        // callback. The constructor still registers its fixed components, and the container is
        // never started.
        return new SessionGlobalsImpl(
                new PicoBuilder().build(),
                c -> { },
                false);
    }

    private static List<Class<?>> loadExtraSessionComponents() {
        return loadComponents("com/dortaria/diffusion/client/impl/session-components");
    }

    /**
     * Resolves each class named in the resource through this class's loader, accepting any type
     * because the bound is Object.
     */
    private static List<Class<?>> loadComponents(String resourceName) {
        try {
            List<Class<?>> result = RegisteredImplementations.loadRegisteredImplementations(
                    resourceName,
                    Object.class,
                    SessionGlobalsImpl.class.getClassLoader());
            LOG.trace("Resolved components from {}: {}", resourceName, result);
            return result;
        } catch (RegisteredImplementations.RegistrationException e) {
            // Logs the failure with its message key and rethrows it unchanged, so callers still
            // see the original registration exception.
            LOG.error("CLIENT_INITIALISATION_ERROR", e);
            throw e;
        }
    }

    @Override
    public SessionFactory getSessionFactory() {
        // Starts the container on first use so the components behind sessions are running before
        // any session is created.
        requireServices();
        return sessionFactory;
    }

    @Override
    public Credentials.Factory getCredentialsFactory() {
        // Unlike the session factory and topic selectors, this lookup does not trigger
        // requireServices.
        return dependencies.getComponent(Credentials.Factory.class);
    }

    @Override
    public TopicSelectors getTopicSelectors() {
        requireServices();
        return dependencies.getComponent(TopicSelectors.class);
    }

    @Override
    public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
        return dependencies.getComponent(ProxyAuthenticationFactory.class);
    }

    @Override
    public DataTypes getDataTypes() {
        return dependencies.getComponent(DataTypes.class);
    }

    @Override
    public TopicSpecification newTopicSpecification(TopicType topicType) {
        return new TopicSpecificationImpl(topicType);
    }

    @Override
    public UpdateConstraint.Factory updateConstraints() {
        return dependencies.getComponent(UpdateConstraint.Factory.class);
    }

    @Override
    public Set<String> stringToRoles(String string) {
        // Copies the parsed result into a new HashSet, so the caller always receives a set it can
        // modify. A null argument fails fast with the given message.
        return new HashSet<>(PropertyUtils.stringToSet(Objects.requireNonNull(string, "string is null")));
    }

    @Override
    public String rolesToString(Set<String> roles) {
        return PropertyUtils.setToString(Objects.requireNonNull(roles, "roles is null"));
    }

    @Override
    public String escape(String string) {
        return PropertyUtils.escape(Objects.requireNonNull(string, "string is null"));
    }

    @Override
    public SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
        return new BranchMappingTableBuilder();
    }

    @Override
    public Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
        return new SessionMetricCollectorBuilder();
    }

    @Override
    public Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
        // Goes through getTopicSelectors, so creating this builder may start the container on
        // first use.
        return new TopicMetricCollectorBuilder(getTopicSelectors());
    }

    @Override
    public RemoteServers.RemoteServer.Builder newRemoteServerBuilder() {
        // Also obtains the topic selectors through the starting path before building.
        return new DeprecatedRemoteServerBuilder(getTopicSelectors());
    }

    @Override
    public ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
        return new SessionEventParametersBuilder();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(Class<B> builderInterface)
            throws IllegalArgumentException {
        Objects.requireNonNull(builderInterface, "builderInterface is null");
        // The checks run in a fixed order and the first match wins: a builder interface that
        // extends more than one supported type gets the secondary initiator builder. The unchecked
        // casts are needed because each implementation is returned as the caller's requested type
        // B.
        if (RemoteServers.SecondaryInitiator.SecondaryInitiatorBuilder.class.isAssignableFrom(builderInterface)) {
            return (B) new SecondaryInitiatorBuilderImpl(getTopicSelectors());
        } else if (RemoteServers.PrimaryInitiator.PrimaryInitiatorBuilder.class.isAssignableFrom(builderInterface)) {
            return (B) new PrimaryInitiatorBuilderImpl();
        } else if (RemoteServers.SecondaryAcceptor.SecondaryAcceptorBuilder.class.isAssignableFrom(builderInterface)) {
            return (B) new SecondaryAcceptorBuilderImpl(getTopicSelectors());
        } else {
            // Any interface that matches none of the three supported builder types is rejected,
            // and its simple name appears in the message.
            throw new IllegalArgumentException(
                    builderInterface.getSimpleName() + " is not a supported Federation builder interface");
        }
    }

    @Override
    public SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
        // Parsing and validation of the text are left to SessionIdImpl.parseString; only null is
        // rejected here.
        return SessionIdImpl.parseString(Objects.requireNonNull(sessionIdAsString, "sessionIdAsString is null"));
    }

}
