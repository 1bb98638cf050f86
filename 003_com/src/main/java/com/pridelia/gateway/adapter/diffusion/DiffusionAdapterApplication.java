/*
 * Adapter application that registers one shared Diffusion server configuration type and three
 * service types with the gateway framework, then builds a handler for each configured service. The
 * constructor only stores collaborators and schema strings. initialize() captures the executor and
 * the metrics flag, and initializeGatewayMeterRegistry() creates the meter registry. The add
 * methods read both fields, so they are still null if those calls have not run yet. Streaming
 * sources and sinks each get a Diffusion client for their Diffusion config from the client manager
 * and are registered back with it. Local-to-local hybrids use no client. start() and stop() only
 * manage the metrics endpoint.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.client.SessionFactoryProvider;
import com.pridelia.gateway.adapter.diffusion.config.DiffusionConfigWithOAuth;
import com.pridelia.gateway.adapter.diffusion.config.LocalToLocalConfigProvider;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfigProvider;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfigProvider;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriberImpl;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriptionRegisterManager;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.HybridHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.Subscriber;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.MetricsHandler;
import com.pridelia.gateway.util.Util;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

/**
 * {@link com.pridelia.gateway.framework.GatewayApplication} for the Diffusion adapter.
 *
 * <P>This class is NOT thread safe.
 *
 */
@NotThreadSafe
public final class DiffusionAdapterApplication implements GatewayApplication {

    /**
     * Passed to build() together with the application type when the application details are
     * produced.
     */
    private static final int CONFIGURATION_VERSION = 1;

    static final String APPLICATION_TYPE_PROPERTY = "gateway.application.type";
    static final String DEFAULT_APPLICATION_TYPE = "DiffusionAdapter";
    /**
     * Resolved once per instance when the field initializer runs: Util.getFromEnvOrSystemProps is
     * asked for APPLICATION_TYPE_PROPERTY, with DEFAULT_APPLICATION_TYPE as the fallback argument.
     */
    private final String applicationType = Util.getFromEnvOrSystemProps(APPLICATION_TYPE_PROPERTY, DEFAULT_APPLICATION_TYPE);

    static final String DIFFUSION_SERVER = "DIFFUSION_SERVER";
    /**
     * Service type names used in getApplicationDetails: STREAM_FROM_REMOTE maps to
     * STREAMING_SOURCE, STREAM_TO_REMOTE to SINK and LOCAL_TO_LOCAL to HYBRID.
     */
    static final String STREAMING_SERVICE_TYPE = "STREAM_FROM_REMOTE";
    static final String SINK_SERVICE_TYPE = "STREAM_TO_REMOTE";
    static final String HYBRID_SERVICE_TYPE = "LOCAL_TO_LOCAL";

    private final DiffusionClientManager diffusionClientManager;
    private final DiffusionSubscriptionRegisterManager diffusionSubscriptionRegisterManager;
    private final StreamFromRemoteConfigProvider streamFromRemoteConfigProvider;
    private final StreamToRemoteConfigProvider streamToRemoteConfigProvider;
    private final LocalToLocalConfigProvider localToLocalConfigProvider;
    /**
     * The four schema strings are handed unchanged to the details builder in
     * getApplicationDetails.
     */
    private final String streamFromRemoteServiceSchema;
    private final String sharedDiffusionConfigSchema;
    private final String streamToRemoteServiceSchema;
    private final String localToLocalServiceSchema;
    private final MetricsHandler metricsHandler;
    private final SessionFactoryProvider sessionFactoryProvider;

    /**
     * Null until initialize() runs. Client creation, the sink factory, the Prometheus server and
     * the package-private accessor all read it afterwards.
     */
    private ScheduledExecutorService executorService;
    /**
     * Null until initializeGatewayMeterRegistry() runs. It is then passed to every client and
     * factory call in the add methods.
     */
    private MeterRegistry meterRegistry;
    /**
     * Stays false until initialize() copies the context flag. It decides whether start() launches
     * the Prometheus server.
     */
    private boolean metricsEnabled;

    /**
     * Constructor.
     *
     * @param diffusionClientManager
     *            {@link DiffusionClientManager}
     * @param sessionFactoryProvider
     *            {@link SessionFactoryProvider}
     * @param diffusionSubscriptionRegisterManager
     *            {@link DiffusionSubscriptionRegisterManager}
     * @param streamFromRemoteConfigProvider
     *            {@link StreamFromRemoteConfigProvider}
     * @param streamToRemoteConfigProvider
     *            {@link StreamToRemoteConfigProvider}
     * @param localToLocalConfigProvider
     *         {@link LocalToLocalConfigProvider}
     * @param streamFromRemoteServiceSchema
     *            STREAM_FROM_REMOTE service schema
     * @param sharedDiffusionConfigSchema
     *            DIFFUSION_SERVER shared configuration service schema
     * @param streamToRemoteServiceSchema
     *            STREAM_TO_REMOTE service schema
     * @param localToLocalServiceSchema
     *            LOCAL_TO_LOCAL service schema
     * @param metricsHandler  {@link MetricsHandler}
     */
    public DiffusionAdapterApplication(
            final DiffusionClientManager diffusionClientManager,
            final SessionFactoryProvider sessionFactoryProvider,
            final DiffusionSubscriptionRegisterManager diffusionSubscriptionRegisterManager,
            final StreamFromRemoteConfigProvider streamFromRemoteConfigProvider,
            final StreamToRemoteConfigProvider streamToRemoteConfigProvider,
            final LocalToLocalConfigProvider localToLocalConfigProvider,
            final String streamFromRemoteServiceSchema,
            final String sharedDiffusionConfigSchema,
            final String streamToRemoteServiceSchema,
            final String localToLocalServiceSchema,
            final MetricsHandler metricsHandler) {

        // Only stores references, with no null checks. No work happens here; everything else waits
        // for the later lifecycle calls.
        this.diffusionClientManager = diffusionClientManager;
        this.sessionFactoryProvider = sessionFactoryProvider;
        this.diffusionSubscriptionRegisterManager = diffusionSubscriptionRegisterManager;
        this.streamFromRemoteConfigProvider = streamFromRemoteConfigProvider;
        this.streamToRemoteConfigProvider = streamToRemoteConfigProvider;
        this.localToLocalConfigProvider = localToLocalConfigProvider;
        this.streamFromRemoteServiceSchema = streamFromRemoteServiceSchema;
        this.sharedDiffusionConfigSchema = sharedDiffusionConfigSchema;
        this.streamToRemoteServiceSchema = streamToRemoteServiceSchema;
        this.localToLocalServiceSchema = localToLocalServiceSchema;
        this.metricsHandler = metricsHandler;
    }

    @Override
    public void initialize(final ApplicationContext applicationContext)
        throws ApplicationConfigurationException {

        // Both values come from the framework context, and the add methods and start() depend on
        // them, so this call has to come before those.
        this.executorService = applicationContext.getExecutorService();
        this.metricsEnabled = applicationContext.isMetricsEnabled();
    }

    @Override
    public GatewayMeterRegistry initializeGatewayMeterRegistry(
            final Map<String, Object> globalApplicationConfiguration) {

        // The registry is kept in a field because the add methods pass it to client and handler
        // creation.
        meterRegistry = metricsHandler.initializeMeterRegistry(globalApplicationConfiguration);

        // The lambda reads the field on every call rather than capturing its current value, so if
        // the field were reassigned later, the returned GatewayMeterRegistry would see the new
        // registry.
        return () -> meterRegistry;
    }

    @Override
    public GatewayApplication.ApplicationDetails getApplicationDetails()
        throws ApplicationConfigurationException {

        // Declares what the framework may configure: one shared DIFFUSION_SERVER config type and
        // one service type per mode, each tied to its schema. The descriptions are fixed texts.
        return DiffusionGatewayFramework.newApplicationDetailsBuilder()
            .addSharedConfigType(
                DIFFUSION_SERVER,
                "A shared configuration to specify connection details to a remote Diffusion server",
                sharedDiffusionConfigSchema)
            .addServiceType(
                STREAMING_SERVICE_TYPE,
                ServiceMode.STREAMING_SOURCE,
                "A source service that streams data from a remote Diffusion server to a local Diffusion server",
                streamFromRemoteServiceSchema)
            .addServiceType(
                SINK_SERVICE_TYPE,
                ServiceMode.SINK,
                "A sink service that subscribes to topics in a local Diffusion server and publishes to a remote Diffusion server",
                streamToRemoteServiceSchema)
            .addServiceType(
                HYBRID_SERVICE_TYPE,
                ServiceMode.HYBRID,
                "A hybrid service that subscribes to topics in a local Diffusion server and publishes their updates to another topic in the same server",
                localToLocalServiceSchema)
            .build(applicationType, CONFIGURATION_VERSION);
    }

    @Override
    public StreamerFromRemote addStreamingSource(
            final ServiceDefinition serviceDefinition,
            final Publisher publisher,
            final StateHandler stateHandler) throws InvalidConfigurationException {


        // Validated first, so a configuration problem surfaces before any client is requested or
        // any handler is built.
        final StreamFromRemoteConfig streamFromRemoteConfig =
                streamFromRemoteConfigProvider.getValidatedConfig(serviceDefinition);

        final DiffusionConfigWithOAuth diffusionConfig = streamFromRemoteConfig.getDiffusionConfig();

        // The client is looked up using the Diffusion config of this service, together with the
        // executor and registry captured earlier by the lifecycle calls.
        final DiffusionClient diffusionClient = diffusionClientManager.getDiffusionClient(
                executorService,
                diffusionConfig,
                meterRegistry,
                sessionFactoryProvider);

        final String serviceName = serviceDefinition.getServiceName();

        // Each source gets its own DiffusionSubscriberImpl, built from the service's state
        // handler, the client and the subscription register that the register manager returns for
        // the same Diffusion config.
        final StreamerFromRemote streamerFromRemote = StreamerFromRemoteFactory.create(
            diffusionClientManager,
            diffusionSubscriptionRegisterManager,
            new DiffusionSubscriberImpl(
                stateHandler,
                diffusionClient,
                 diffusionSubscriptionRegisterManager.getSubscriptionRegister(
                     diffusionConfig),
                serviceName),
            publisher,
            streamFromRemoteConfig,
            stateHandler,
            serviceName,
            meterRegistry);

        // The new source is registered with both managers under its Diffusion config. Sinks, by
        // contrast, are registered only with the client manager.
        diffusionClientManager.registerServiceHandler(diffusionConfig, streamerFromRemote);
        diffusionSubscriptionRegisterManager.registerServiceHandler(diffusionConfig, streamerFromRemote);

        return streamerFromRemote;
    }

    @Override
    public StreamerToRemote addSink(
            final ServiceDefinition serviceDefinition,
            final Subscriber subscriber,
            final StateHandler stateHandler)
            throws InvalidConfigurationException {

        final StreamToRemoteConfig streamToRemoteConfig =
            streamToRemoteConfigProvider.getValidatedConfig(serviceDefinition);

        final DiffusionConfigWithOAuth diffusionConfig = streamToRemoteConfig.getDiffusionConfig();

        final DiffusionClient diffusionClient = diffusionClientManager.getDiffusionClient(
                executorService,
                diffusionConfig,
                meterRegistry,
                sessionFactoryProvider);

        // Unlike the source path, this passes the executor and the whole service definition to the
        // factory rather than just the service name.
        final StreamerToRemote streamerToRemote = StreamerToRemoteFactory.create(
            executorService,
            diffusionClientManager,
            diffusionClient,
            subscriber,
            streamToRemoteConfig,
            stateHandler,
            serviceDefinition,
            meterRegistry);

        // Registered under the same Diffusion config that was used to obtain its client.
        diffusionClientManager.registerServiceHandler(diffusionConfig, streamerToRemote);

        return streamerToRemote;
    }

    @Override
    public HybridHandler<?> addHybrid(
            final ServiceDefinition serviceDefinition,
            final Publisher publisher,
            final Subscriber subscriber,
            final StateHandler stateHandler) throws InvalidConfigurationException {

        // Hybrids need no remote client and are not registered with either manager. Only the
        // validated config, publisher, subscriber and service name are used.
        return LocalToLocalStreamerFactory.create(
                localToLocalConfigProvider.getValidatedConfig(serviceDefinition),
                publisher,
                subscriber,
                serviceDefinition.getServiceName());
    }

    @Override
    public CompletableFuture<?> start() {
        // The Prometheus server is started only if metrics were enabled when initialize() ran.
        if (metricsEnabled) {
            try {
                metricsHandler.initializePrometheusServer(executorService);
            } catch (final IOException ex) {
                // The IOException is wrapped in an unchecked exception and thrown directly from
                // start(), so callers see it as a thrown exception, not as a failed future.
                throw new ApplicationInitializationException(
                    "Failed to initialize Prometheus server in the application",
                    ex);
            }
        }

        // Returns an already completed future because nothing else in the application's start is
        // asynchronous.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<?> stop() {
        // Cleanup runs whether or not metrics were enabled, so it is called even when start()
        // never created the server.
        metricsHandler.cleanup();

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Package-private accessor for the executor captured by initialize(). It returns null before
     * that call.
     */
    ScheduledExecutorService getExecutorService() {
        return executorService;
    }
}
