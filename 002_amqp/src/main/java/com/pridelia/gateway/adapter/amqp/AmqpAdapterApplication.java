/*
 * Registers an AMQP adapter with the gateway framework and builds a source handler for each
 * configured service. The code needs initializeGatewayMeterRegistry to run before initialize and
 * the add methods: the stored meter registry decides whether handlers get real or no-op source
 * metrics and is passed into the ConnectionDetailsFactory. initialize also stores the shared
 * executor and creates the single ConnectionManager that every handler receives.
 * addStreamingSource and addPollingSource both parse the service definition through
 * SourceServiceConfigHandler, switch on the service type name, cast the parsed config and wire a
 * handler with a publisher delegate, metrics and, where needed, a MessagePublisher. start launches
 * a Prometheus server only when metrics are enabled, and stop cleans up the metrics handler.
 */
package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.adapter.amqp.config.AmqpServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.QueuePollerServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.QueueSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.TopicPollerServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.TopicSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionDetailsFactory;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionManager;
import com.pridelia.gateway.adapter.amqp.connection.ConnectionProvider;
import com.pridelia.gateway.adapter.amqp.metrics.NoopSourceMetricsService;
import com.pridelia.gateway.adapter.amqp.metrics.SourceMetricsService;
import com.pridelia.gateway.adapter.amqp.metrics.SourceMetricsServiceImpl;
import com.pridelia.gateway.adapter.amqp.publisher.PublisherDelegate;
import com.pridelia.gateway.adapter.amqp.queue.QueueListenerServiceHandler;
import com.pridelia.gateway.adapter.amqp.queue.QueuePollerServiceHandler;
import com.pridelia.gateway.adapter.amqp.topic.TopicListenerServiceHandler;
import com.pridelia.gateway.adapter.amqp.topic.TopicPollerServiceHandler;
import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.CustomPublisher;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.StreamingSourceHandler;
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
 * Gateway application to consume messages from a AMQP based messaging system and publish them to the
 * Diffusion server.
 */
@NotThreadSafe
public final class AmqpAdapterApplication implements GatewayApplication {

    /**
     * The add methods match the service type name against these exact strings, so they must stay
     * equal to the names registered in getApplicationDetails.
     */
    static final String QUEUE_LISTENER = "QUEUE_LISTENER";
    static final String TOPIC_LISTENER = "TOPIC_LISTENER";
    static final String QUEUE_POLLER = "QUEUE_POLLER";
    static final String TOPIC_POLLER = "TOPIC_POLLER";

    /**
     * Name under which the broker connection schema is registered as a shared configuration type.
     */
    static final String AMQP_SERVER_SHARED_CONFIG = "AMQP_SERVER";

    /**
     * The property key and its fallback give the application type string that
     * getApplicationDetails passes to build.
     */
    static final String APPLICATION_TYPE_PROPERTY = "gateway.application.type";
    static final String DEFAULT_APPLICATION_TYPE = "AMQP adapter";

    /**
     * Resolved once, when the instance is created, so changing the environment or system property
     * later does not affect this instance.
     */
    private final String applicationType  = Util.getFromEnvOrSystemProps(
        APPLICATION_TYPE_PROPERTY,
        DEFAULT_APPLICATION_TYPE);

    /**
     * Source type labels given to the metrics service: queue services get "queue" and topic
     * services get "topic".
     */
    private static final String QUEUE_TYPE = "queue";
    private static final String TOPIC_TYPE = "topic";
    private final SourceServiceConfigHandler sourceServiceConfigHandler;

    private final String amqpSharedConfigSchema;
    private final String queueListenerServiceSchema;
    private final String queuePollerServiceSchema;
    private final String topicListenerServiceSchema;
    private final String topicPollerServiceSchema;
    private final MetricsHandler metricsHandler;

    /**
     * Set by initialize rather than the constructor, so a handler built before initialize runs
     * would receive a null connection manager and executor.
     */
    private ConnectionManager connectionManager;
    private ScheduledExecutorService executorService;
    /**
     * Set only by initializeGatewayMeterRegistry; while it is null, every source gets a
     * NoopSourceMetricsService and the ConnectionDetailsFactory receives null.
     */
    private MeterRegistry meterRegistry;
    /**
     * Copied from the application context in initialize and read by start to decide whether to
     * launch the Prometheus server.
     */
    private boolean metricsEnabled;

    /**
     * Create an application
     *
     * @param sourceServiceConfigHandler
     * the config handler that parses and validates the service configurations
     * @param amqpSharedConfigSchema
     *     the schema for the message broker configuration. This schema describes the AMQP broker
     *     configuration.
     * @param queueListenerServiceSchema
     *     the schema for the queue listener service configuration. This schema describes the queue
     *     configuration for the streaming source service.
     * @param queuePollerServiceSchema
     *     the schema for the queue poller service configuration. This schema describes the queue for
     *     the polling source service.
     * @param topicListenerServiceSchema
     *     the schema for the topic listener service configuration. This schema describes the topic
     *     configuration for the streaming source service.
     * @param topicPollerServiceSchema
     *     the schema for the topic poller service configuration. This schema describes the topic
     *     configuration for the polling source service.
     * @param metricsHandler metrics handler for prometheus registry
     */
    public AmqpAdapterApplication(
        SourceServiceConfigHandler sourceServiceConfigHandler,
        String amqpSharedConfigSchema,
        String queueListenerServiceSchema,
        String queuePollerServiceSchema,
        String topicListenerServiceSchema,
        String topicPollerServiceSchema,
        MetricsHandler metricsHandler) {

        this.sourceServiceConfigHandler = sourceServiceConfigHandler;
        this.amqpSharedConfigSchema = amqpSharedConfigSchema;
        this.queueListenerServiceSchema = queueListenerServiceSchema;
        this.queuePollerServiceSchema = queuePollerServiceSchema;
        this.topicListenerServiceSchema = topicListenerServiceSchema;
        this.topicPollerServiceSchema = topicPollerServiceSchema;
        this.metricsHandler = metricsHandler;
    }

    @Override
    public GatewayMeterRegistry initializeGatewayMeterRegistry(Map<String, Object> globalApplicationConfiguration) {
        // The registry is stored for later handler creation and for initialize. The returned
        // lambda reads the field on each call rather than capturing the value.
        this.meterRegistry = metricsHandler.initializeMeterRegistry(globalApplicationConfiguration);
        return () -> meterRegistry;
    }

    @Override
    public ApplicationDetails getApplicationDetails()
        throws ApplicationConfigurationException {
        // Declares one shared configuration type and four service types, each tied to its schema:
        // the two listeners are streaming sources and the two pollers are polling sources.
        return DiffusionGatewayFramework.newApplicationDetailsBuilder()
            .addSharedConfigType(
                AMQP_SERVER_SHARED_CONFIG,
                "Shared configuration containing AMQP server connection details. The adapter "
                    + "establishes a JMS connection for each shared configuration.",
                this.amqpSharedConfigSchema)
            .addServiceType(
                QUEUE_LISTENER,
                ServiceMode.STREAMING_SOURCE,
                "A streaming source service that listens to a queue. It receives messages from a configured queue as they "
                    + "become available and asynchronously publishes them to the Diffusion topic. Multiple consumers can be "
                    + "configured to consume messages from a queue for load balancing. Since the messages are distributed to "
                    + "different consumers in a round-robin manner, the order of messages will not be guaranteed if more than "
                    + "one consumer is configured.",
                this.queueListenerServiceSchema)
            .addServiceType(
                TOPIC_LISTENER,
                ServiceMode.STREAMING_SOURCE,
                "A streaming source service that listens to a topic. It receives messages from a configured topic as they "
                    + "become available and asynchronously publishes them to the Diffusion topic. A single consumer is "
                    + "created to consume messages from the topic.",
                this.topicListenerServiceSchema)
            .addServiceType(
                QUEUE_POLLER,
                ServiceMode.POLLING_SOURCE,
                "A polling source service that retrieves messages from the configured queue at regular intervals. Multiple "
                    + "consumers can be configured to consume messages from the queue for load balancing. During each poll, a batch "
                    + "of messages is received and distributed across the configured number of consumers for publishing to the "
                    + "Diffusion topic. The batch size can be specified in the configuration. Since the messages are distributed to "
                    + "different consumers in a round-robin manner, the order of messages is not guaranteed in this service if more "
                    + "than one consumer is configured.",
                this.queuePollerServiceSchema)
            .addServiceType(
                TOPIC_POLLER,
                ServiceMode.POLLING_SOURCE,
                "A polling source service that retrieves messages from the configured topic at regular intervals. A single "
                    + "consumer is created to consume messages from the topic. During each poll, a batch of messages is received "
                    + "and published to the Diffusion topic. The batch size can be specified in the configuration.",
                this.topicPollerServiceSchema)
            .build(applicationType, 1);
    }

    /**
     * Only QUEUE_LISTENER and TOPIC_LISTENER are built here; any other name, including the poller
     * types, raises InvalidConfigurationException. That happens only after parseAndValidateConfig
     * has run, so a configuration error is reported before a wrong type.
     */
    @Override
    public StreamingSourceHandler addStreamingSource(
        ServiceDefinition serviceDefinition,
        Publisher publisher,
        StateHandler stateHandler)
        throws InvalidConfigurationException {

        final String serviceType = serviceDefinition.getServiceType().getName();

        final SourceServiceConfigHandler.InternalServiceConfig internalServiceConfig = sourceServiceConfigHandler
            .parseAndValidateConfig(serviceDefinition);

        final String connectionIdentifier = internalServiceConfig.getConnectionIdentifier();
        final AmqpServiceConfig amqpServiceConfig = internalServiceConfig.getAmqpServiceConfig();

        switch (serviceType) {
            case QUEUE_LISTENER:
                // The cast relies on parseAndValidateConfig returning a QueueSourceServiceConfig
                // for this service type; any other class would fail here with ClassCastException,
                // not InvalidConfigurationException.
                QueueSourceServiceConfig queueSourceServiceConfig = (QueueSourceServiceConfig) amqpServiceConfig;
                // The queue listener receives the executor and the publisher delegate directly.
                // The topic listener below instead receives a prebuilt AmqpMessageListener that
                // wraps a MessagePublisher.
                return new QueueListenerServiceHandler(
                    executorService,
                    stateHandler,
                    serviceDefinition,
                    connectionManager,
                    queueSourceServiceConfig,
                    internalServiceConfig.getDiffusionTopicGenerator(),
                    createSourceMetricsService(serviceDefinition.getServiceName(), queueSourceServiceConfig.getSourceName(), QUEUE_TYPE),
                    createPublisherDelegate(publisher),
                    connectionIdentifier
                );

            case TOPIC_LISTENER:
                TopicSourceServiceConfig topicSourceServiceConfig = (TopicSourceServiceConfig) amqpServiceConfig;
                String sourceName = topicSourceServiceConfig.getSourceName();
                // The AmqpMessageListener counts each received message in the source metrics, then
                // hands it with the source name to the MessagePublisher. That publisher uses the
                // executor, the delegate and the topic generator for this service.
                return new TopicListenerServiceHandler(
                    stateHandler,
                    serviceDefinition,
                    new AmqpMessageListener(
                        new MessagePublisher(
                            executorService,
                            createPublisherDelegate(publisher),
                            stateHandler,
                            serviceDefinition,
                            internalServiceConfig.getDiffusionTopicGenerator()),
                        createSourceMetricsService(serviceDefinition.getServiceName(), sourceName, TOPIC_TYPE),
                        sourceName),
                    connectionManager,
                    topicSourceServiceConfig,
                    connectionIdentifier
                );

            default:
                throw new InvalidConfigurationException("Unsupported service type: " + serviceType);
        }
    }

    /**
     * Each call builds a new metrics service tagged with the service name, source name and source
     * type. It returns a no-op instance when initializeGatewayMeterRegistry has not stored a
     * registry.
     */
    private SourceMetricsService createSourceMetricsService(String serviceName, String sourceName, String sourceType) {
        return meterRegistry == null
            ? new NoopSourceMetricsService()
            : new SourceMetricsServiceImpl(meterRegistry, serviceName, sourceName, sourceType);
    }

    /**
     * A CustomPublisher is cast and wrapped in CustomPublisherDelegate, and any other Publisher
     * gets DefaultPublisherDelegate; each call creates a new delegate.
     */
    private PublisherDelegate createPublisherDelegate(Publisher publisher) {
        return publisher instanceof CustomPublisher
            ? new PublisherDelegate.CustomPublisherDelegate((CustomPublisher) publisher)
            : new PublisherDelegate.DefaultPublisherDelegate(publisher);
    }

    /**
     * Polling counterpart of addStreamingSource: only QUEUE_POLLER and TOPIC_POLLER are accepted,
     * and each poller gets its own new MessagePublisher built the same way as the topic
     * listener's.
     */
    @Override
    public PollingSourceHandler addPollingSource(
        ServiceDefinition serviceDefinition,
        Publisher publisher,
        StateHandler stateHandler)
        throws InvalidConfigurationException {

        final String serviceType = serviceDefinition.getServiceType().getName();

        final SourceServiceConfigHandler.InternalServiceConfig internalServiceConfig = sourceServiceConfigHandler
            .parseAndValidateConfig(serviceDefinition);

        final String connectionIdentifier = internalServiceConfig.getConnectionIdentifier();
        final AmqpServiceConfig amqpServiceConfig = internalServiceConfig.getAmqpServiceConfig();

        switch (serviceType) {
            case QUEUE_POLLER:
                // As with the listeners, the cast assumes parseAndValidateConfig produced a
                // QueuePollerServiceConfig for this type.
                QueuePollerServiceConfig queueSourceServiceConfig = (QueuePollerServiceConfig) amqpServiceConfig;
                return new QueuePollerServiceHandler(
                    new MessagePublisher(
                        executorService,
                        createPublisherDelegate(publisher),
                        stateHandler,
                        serviceDefinition,
                        internalServiceConfig.getDiffusionTopicGenerator()),
                    stateHandler,
                    serviceDefinition,
                    connectionManager,
                    queueSourceServiceConfig,
                    createSourceMetricsService(serviceDefinition.getServiceName(), queueSourceServiceConfig.getSourceName(), QUEUE_TYPE),
                    connectionIdentifier
                );

            case TOPIC_POLLER:
                TopicPollerServiceConfig sourceServiceConfig = (TopicPollerServiceConfig) amqpServiceConfig;
                return new TopicPollerServiceHandler(
                    new MessagePublisher(
                        executorService,
                        createPublisherDelegate(publisher),
                        stateHandler,
                        serviceDefinition,
                        internalServiceConfig.getDiffusionTopicGenerator()),
                    stateHandler,
                    serviceDefinition,
                    connectionManager,
                    sourceServiceConfig,
                    createSourceMetricsService(serviceDefinition.getServiceName(), sourceServiceConfig.getSourceName(), TOPIC_TYPE),
                    connectionIdentifier
                );

            default:
                throw new InvalidConfigurationException("Unsupported service type: " + serviceType);
        }
    }

    @Override
    public void initialize(ApplicationContext applicationContext)
        throws ApplicationConfigurationException {
        // The framework's executor is shared by the connection provider, the Prometheus server and
        // every handler or MessagePublisher created after this point.
        executorService = applicationContext.getExecutorService();
        // One ConnectionManager serves all services, so services naming the same connection
        // identifier can share one broker connection. meterRegistry here is whatever
        // initializeGatewayMeterRegistry stored, or null if it has not run.
        connectionManager = new ConnectionManager(
            new ConnectionDetailsFactory(
                new ConnectionProvider(executorService),
                meterRegistry)
        );
        metricsEnabled = applicationContext.isMetricsEnabled();
    }

    @Override
    public CompletableFuture<?> start() {
        // An IOException from the Prometheus server is rethrown as
        // ApplicationInitializationException directly from start, not returned as a failed future.
        if (metricsEnabled) {
            try {
                metricsHandler.initializePrometheusServer(executorService);
            } catch (IOException ex) {
                throw new ApplicationInitializationException(
                    "Failed to initialize Prometheus server in the application",
                    ex);
            }
        }
        // The application itself opens no broker connection; connections are obtained when each
        // service handler starts.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<?> stop() {
        // Runs whether or not metrics were enabled; broker connections are released by each
        // handler's stop, not here.
        metricsHandler.cleanup();
        return CompletableFuture.completedFuture(null);
    }
}
