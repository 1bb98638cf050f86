package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.consumer.KafkaConsumerRunnerSupplier;
import com.pridelia.gateway.adapter.kafka.metrics.ConsumerMetricsService;
import com.pridelia.gateway.adapter.kafka.metrics.ConsumerMetricsServiceImpl;
import com.pridelia.gateway.adapter.kafka.metrics.ConsumerNoopMetricsService;
import com.pridelia.gateway.adapter.kafka.metrics.ProducerMetricsService;
import com.pridelia.gateway.adapter.kafka.metrics.ProducerMetricsServiceImpl;
import com.pridelia.gateway.adapter.kafka.metrics.ProducerNoopMetricsService;
import com.pridelia.gateway.adapter.kafka.model.MessageType;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;
import com.pridelia.gateway.adapter.kafka.model.SourceServiceConfiguration;
import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayFramework;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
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
import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway application that streams Kafka topics to Diffusion topics (source services) and
 * Diffusion topics to Kafka topics (sink services). Both kinds of service can take their Kafka
 * cluster details from a shared configuration.
 */
@NotThreadSafe
public final class KafkaAdapterApplication implements GatewayApplication {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaAdapterApplication.class);

    /**
     * These are the type names given to the framework in getApplicationDetails. Service
     * definitions are matched to the handlers by these names.
     */
    static final String KAFKA_CLUSTER_SHARED_CONFIG = "KAFKA_CLUSTER";
    static final String SOURCE_SERVICE_TYPE = "KAFKA_SOURCE";
    static final String SINK_SERVICE_TYPE = "KAFKA_SINK";

    static final String APPLICATION_TYPE_PROPERTY = "gateway.application.type";
    static final String DEFAULT_APPLICATION_TYPE = "KafkaAdapter";

    /**
     * This is passed with the application type when the application details are built.
     */
    private static final int CONFIGURATION_VERSION = 1;

    /**
     * Read once per instance; an environment variable or system property overrides the default.
     */
    private final String applicationType =
        Util.getFromEnvOrSystemProps(APPLICATION_TYPE_PROPERTY, DEFAULT_APPLICATION_TYPE);

    private final KafkaConsumerRunnerSupplier kafkaConsumerRunnerSupplier;
    private final String globalSchema;
    private final String kafkaClusterSharedConfigSchema;
    private final String sourceServiceSchema;
    private final String sinkServiceSchema;
    private final SourceServiceConfigValidator sourceServiceConfigValidator;
    private final SinkServiceConfigValidator sinkServiceConfigValidator;
    private final ObjectMapper objectMapper;
    private final KafkaProducerSupplier kafkaProducerSupplier;
    private final MetricsHandler metricsHandler;

    /**
     * Set by the framework callbacks, so null until they have run.
     */
    private ScheduledExecutorService executorService;
    private ExecutorService pollingExecutorService;
    private MeterRegistry meterRegistry;
    /**
     * False until initialize has run.
     */
    private boolean metricsEnabled;

    /**
     * Constructor.
     *
     * @param kafkaConsumerRunnerSupplier supplies the consumer runners of source services
     * @param globalSchema schema of the global application configuration
     * @param kafkaClusterSharedConfigSchema schema of the Kafka cluster shared configuration
     * @param sourceServiceSchema schema of the source service configuration
     * @param sinkServiceSchema schema of the sink service configuration
     * @param sourceServiceConfigValidator parses and validates source service configurations
     * @param sinkServiceConfigValidator parses and validates sink service configurations
     * @param objectMapper the JSON object mapper
     * @param kafkaProducerSupplier supplies the producers of sink services
     * @param metricsHandler the metrics handler
     */
    public KafkaAdapterApplication(
        KafkaConsumerRunnerSupplier kafkaConsumerRunnerSupplier,
        String globalSchema,
        String kafkaClusterSharedConfigSchema,
        String sourceServiceSchema,
        String sinkServiceSchema,
        SourceServiceConfigValidator sourceServiceConfigValidator,
        SinkServiceConfigValidator sinkServiceConfigValidator,
        ObjectMapper objectMapper,
        KafkaProducerSupplier kafkaProducerSupplier,
        MetricsHandler metricsHandler) {

        this.kafkaConsumerRunnerSupplier = kafkaConsumerRunnerSupplier;
        this.globalSchema = globalSchema;
        this.kafkaClusterSharedConfigSchema = kafkaClusterSharedConfigSchema;
        this.sourceServiceSchema = sourceServiceSchema;
        this.sinkServiceSchema = sinkServiceSchema;
        this.sourceServiceConfigValidator = sourceServiceConfigValidator;
        this.sinkServiceConfigValidator = sinkServiceConfigValidator;
        this.objectMapper = objectMapper;
        this.kafkaProducerSupplier = kafkaProducerSupplier;
        this.metricsHandler = metricsHandler;
    }

    /**
     * Starts the gateway framework with this application.
     *
     * @return the running framework
     */
    public GatewayFramework initializeFramework() {
        return DiffusionGatewayFramework.start(this);
    }

    /**
     * Shuts down the gateway framework, which stops the services and this application.
     *
     * @return future, completed when the framework has shut down
     */
    public CompletableFuture<?> shutDown() {
        return DiffusionGatewayFramework.shutdown();
    }

    @Override
    public GatewayMeterRegistry initializeGatewayMeterRegistry(Map<String, Object> globalApplicationConfiguration) {
        // Whether meterRegistry is null later decides if services get real or no-op metrics.
        meterRegistry = metricsHandler.initializeMeterRegistry(globalApplicationConfiguration);
        // The supplier reads the field on every call, so it returns the registry held at that
        // time.
        return () -> meterRegistry;
    }

    @Override
    public ApplicationDetails getApplicationDetails() throws ApplicationConfigurationException {
        // The shared config type and both service types are declared together, and build stamps
        // them with the application type and CONFIGURATION_VERSION.
        return DiffusionGatewayFramework.newApplicationDetailsBuilder()
            .globalSchema(globalSchema)
            .addSharedConfigType(
                KAFKA_CLUSTER_SHARED_CONFIG,
                "Shared configuration of a Kafka cluster: bootstrap servers, security protocol, SSL and SASL "
                    + "details and Kafka client configuration, used by the source and sink services that name it.",
                kafkaClusterSharedConfigSchema)
            .addServiceType(
                SOURCE_SERVICE_TYPE,
                ServiceMode.STREAMING_SOURCE,
                "A streaming source service that consumes records from Kafka topics and publishes each record "
                    + "to the Diffusion topic its pattern names.",
                sourceServiceSchema)
            .addServiceType(
                SINK_SERVICE_TYPE,
                ServiceMode.SINK,
                "A sink service that subscribes to Diffusion topics and produces each update to the Kafka topic "
                    + "its pattern names.",
                sinkServiceSchema)
            .build(applicationType, CONFIGURATION_VERSION);
    }

    @Override
    public void initialize(ApplicationContext applicationContext) throws ApplicationConfigurationException {
        // This executor is kept only to run the Prometheus server in start.
        executorService = applicationContext.getExecutorService();
        metricsEnabled = applicationContext.isMetricsEnabled();
        // Each source service keeps one thread in its polling loop and one per consumer while it
        // polls, so source services get a growing pool of their own rather than the framework's
        // fixed one, where they could wait for each other's threads.
        final AtomicInteger threadCount = new AtomicInteger();
        // Threads are numbered from 1 in the order they are created. They are daemons, so a thread
        // left over never keeps the JVM running. Idle threads are reclaimed by the cached pool.
        pollingExecutorService = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "kafka-poll-" + threadCount.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    @Override
    public KafkaSourceHandler addStreamingSource(
        ServiceDefinition serviceDefinition,
        Publisher publisher,
        StateHandler stateHandler) throws InvalidConfigurationException {

        // An invalid definition throws here, before any metrics service or handler is created.
        final SourceServiceConfiguration sourceServiceConfiguration =
            sourceServiceConfigValidator.parseAndValidate(serviceDefinition);

        final String serviceName = serviceDefinition.getServiceName();
        // The choice rests on whether a registry exists, not on metricsEnabled.
        final ConsumerMetricsService metricsService = meterRegistry == null
            ? new ConsumerNoopMetricsService()
            : new ConsumerMetricsServiceImpl(serviceName, meterRegistry);

        LOG.debug("Adding Kafka source service '{}'", serviceName);
        // All source services share one polling pool, which is null if initialize has not run.
        return new KafkaSourceHandler(
            sourceServiceConfiguration,
            publisher,
            stateHandler,
            kafkaConsumerRunnerSupplier,
            serviceDefinition,
            objectMapper,
            pollingExecutorService,
            metricsService);
    }

    @Override
    public SimpleKafkaSinkHandler<?> addSink(
        ServiceDefinition serviceDefinition,
        Subscriber subscriber,
        StateHandler stateHandler) throws InvalidConfigurationException {

        final SinkServiceConfiguration sinkServiceConfiguration =
            sinkServiceConfigValidator.parseAndValidate(serviceDefinition);

        final String serviceName = serviceDefinition.getServiceName();
        // A configuration that passes validation may still lack a value type.
        final MessageType valueType = sinkServiceConfiguration.getValueType();
        // The producer's value serializer is chosen by the value type, so a sink cannot run
        // without one.
        if (valueType == null) {
            throw new InvalidConfigurationException("'valueType' is null for service " + serviceName);
        }

        final ProducerMetricsService metricsService = meterRegistry == null
            ? new ProducerNoopMetricsService()
            : new ProducerMetricsServiceImpl(serviceName, meterRegistry);

        LOG.debug("Adding Kafka sink service '{}'", serviceName);
        // The value type's data type sets the handler's type parameter.
        return new SimpleKafkaSinkHandler<>(
            sinkServiceConfiguration,
            stateHandler,
            kafkaProducerSupplier,
            serviceDefinition,
            metricsService,
            valueType.getDataType());
    }

    @Override
    public CompletableFuture<?> start() {
        // The Prometheus server starts only when metrics are enabled.
        if (metricsEnabled) {
            try {
                metricsHandler.initializePrometheusServer(executorService);
            }
            catch (IOException ex) {
                // The failure is thrown from start itself rather than returned as a failed future.
                throw new ApplicationInitializationException(
                    "Failed to initialize Prometheus server in the application",
                    ex);
            }
        }
        // Nothing else runs asynchronously, so the future is already complete.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<?> stop() {
        // The services, and so their polling loops, have stopped before the application.
        if (pollingExecutorService != null) {
            // This is null if initialize never ran. Shutdown lets running tasks finish and accepts
            // no new ones.
            pollingExecutorService.shutdown();
        }
        // Metrics cleanup runs even when no polling pool was created.
        metricsHandler.cleanup();
        return CompletableFuture.completedFuture(null);
    }
}
