/*
 * Builds and owns the gateway's runtime. On start it loads and validates the application
 * configuration file and sizes a scheduled thread pool from it. It then registers the framework's
 * components in a PicoContainer and starts the container. Values computed here, such as the
 * mappers, the secrets registers and the config objects, are wired in as constant parameters, and
 * everything else is resolved by the container, so registration order matters wherever a component
 * is fetched during start. Pause and resume delegate to the service registers aggregator; shutdown
 * stops services, the application, the Diffusion client and both executors, then disposes the
 * container. setApplication must be called before start, and every non-private method synchronizes
 * on the loader, which guards its mutable fields.
 */
package com.pridelia.gateway;

import static org.picocontainer.parameters.ComponentParameter.DEFAULT;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.pridelia.gateway.cache.DiffusionValueCache;
import com.pridelia.gateway.cache.DiffusionValueCacheProviderImpl;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.client.DiffusionClientImpl;
import com.pridelia.gateway.client.DiffusionSessionListener;
import com.pridelia.gateway.client.DiffusionSessionProviderImpl;
import com.pridelia.gateway.client.DynamicServiceRequestStream;
import com.pridelia.gateway.client.DynamicStartupConfigurationRegisterer;
import com.pridelia.gateway.client.GatewayRegistrationHandler;
import com.pridelia.gateway.client.InstanceValidator;
import com.pridelia.gateway.client.InstanceValidatorImpl;
import com.pridelia.gateway.client.ReconnectionStrategyImpl;
import com.pridelia.gateway.client.StaticServiceRequestStream;
import com.pridelia.gateway.client.StaticStartupConfigurationRegisterer;
import com.pridelia.gateway.client.publisher.CustomPublisherFactory;
import com.pridelia.gateway.client.publisher.MissingTopicNotificationRequestHandler;
import com.pridelia.gateway.client.publisher.UpdateHandlerFactory;
import com.pridelia.gateway.config.ApplicationConfigProvider;
import com.pridelia.gateway.config.ApplicationConfigValidator;
import com.pridelia.gateway.config.BootstrapConfigHandler;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.config.converter.GatewayApplicationConfigUpgrader;
import com.pridelia.gateway.config.converter.LatestConfigConverter;
import com.pridelia.gateway.config.converter.LatestFrameworkConfigConverter;
import com.pridelia.gateway.config.converter.LatestGatewayAppConfigConverter;
import com.pridelia.gateway.config.converter.V0FrameworkConfigConverter;
import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.pridelia.gateway.config.model.latest.GlobalConfig;
import com.pridelia.gateway.config.model.latest.GlobalFrameworkConfig;
import com.pridelia.gateway.config.model.latest.MetricsConfig;
import com.pridelia.gateway.config.model.latest.PollingSourceServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfigurationMixIn;
import com.pridelia.gateway.config.model.latest.StreamingSourceServiceCoreConfig;
import com.pridelia.gateway.config.persistence.ConfigurationFilePersister;
import com.pridelia.gateway.config.persistence.ConfigurationPersister;
import com.pridelia.gateway.config.persistence.NoPersister;
import com.pridelia.gateway.config.serializers.SecretConfigSerializer;
import com.pridelia.gateway.converters.ConverterFactory;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.ServiceHandler.PauseReason;
import com.pridelia.gateway.framework.ServiceHandler.ResumeReason;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.pridelia.gateway.metrics.DiffusionConnectionMeter;
import com.pridelia.gateway.metrics.DiffusionConnectionMeterImpl;
import com.pridelia.gateway.metrics.GatewayMeterRegistryHandler;
import com.pridelia.gateway.metrics.NoopDiffusionConnectionMeter;
import com.pridelia.gateway.operations.OperationsHandlerProvider;
import com.pridelia.gateway.services.Framework;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.services.ServiceRegister;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.pridelia.gateway.services.ServiceStartUpHandlerImpl;
import com.pridelia.gateway.services.ServiceTypeRegisterImpl;
import com.pridelia.gateway.services.hybrid.HybridServiceFactory;
import com.pridelia.gateway.services.hybrid.HybridServiceRegister;
import com.pridelia.gateway.services.hybrid.HybridServiceValidator;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.services.sharedconfig.SharedConfigValidator;
import com.pridelia.gateway.services.sink.DiffusionSubscriptionRegister;
import com.pridelia.gateway.services.sink.SinkServiceFactory;
import com.pridelia.gateway.services.sink.SinkServiceRegister;
import com.pridelia.gateway.services.sink.SinkServiceValidator;
import com.pridelia.gateway.services.source.SourceServiceValidator;
import com.pridelia.gateway.services.source.polling.PollingSourceServiceFactory;
import com.pridelia.gateway.services.source.polling.PollingSourceServiceRegister;
import com.pridelia.gateway.services.source.streaming.StreamingSourceServiceFactory;
import com.pridelia.gateway.services.source.streaming.StreamingSourceServiceRegister;
import com.pridelia.gateway.util.JsonFileReader;
import com.pridelia.gateway.util.ServiceThreadPoolWarning;
import com.pridelia.gateway.util.Util;
import com.pridelia.gateway.util.schema.ServiceSchemaMerger;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dortaria.diffusion.gateway.Gateway.ConfigurationMode;
import org.picocontainer.MutablePicoContainer;
import org.picocontainer.parameters.ConstantParameter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.micrometer.core.instrument.MeterRegistry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to centralise all framework component loading.
 *
 */
@ThreadSafe
final class GatewayFrameworkLoader implements Framework {

    private static final Logger LOG = LoggerFactory.getLogger(GatewayFrameworkLoader.class);
    /**
     * Maximum retries for transient errors, read from the system property
     * transient.error.max.retries with a default of 30. Integer.getInteger also falls back to 30
     * when the property is not a valid integer, so -Dtransient.error.max.retries=5 gives 5 and
     * -Dtransient.error.max.retries=x gives 30. The value reaches both the instance validator and
     * the gateway registration handler.
     */
    private static final int TRANSIENT_ERROR_MAX_RETRIES = Integer.getInteger("transient.error.max.retries", 30);
    /**
     * Retry interval in milliseconds for the same transient errors, read from
     * transient.error.retry.interval.ms with a default of 1000; it is passed alongside the retry
     * count wherever that count goes.
     */
    private static final long TRANSIENT_ERROR_RETRY_INTERVAL_MS = Long.getLong("transient.error.retry.interval.ms", 1000);
    private final MutablePicoContainer container;
    private final ObjectMapper simpleObjectMapper;
    /**
     * Collects secrets found in shared configuration; it is handed to the secret-resolving mapper
     * in start and to SharedConfigRegister.
     */
    private final ConfigSecretsRegister sharedConfigSecretsRegister = new ConfigSecretsRegister();
    /**
     * Collects secrets found in service configuration; the same instance goes to the
     * secret-resolving mapper and to each of the four service registers, kept apart from the
     * shared register above.
     */
    private final ConfigSecretsRegister serviceConfigSecretsRegister = new ConfigSecretsRegister();
    private final BootstrapConfigHandler bootstrapConfigHandler;
    private final ClassLoader extDirectoryClassLoader;
    private final ConverterFactory converterFactory;

    /**
     * Set once shutdown has run its steps; later shutdown calls return at once, so a shutdown hook
     * firing after an explicit shutdown does nothing.
     */
    @GuardedBy("this")
    private boolean shutdown;
    /**
     * Taken from the application in setApplication; start reads service types, configuration
     * version, shared config types, the global schema and the application type from it, so
     * setApplication must come first.
     */
    @GuardedBy("this")
    private GatewayApplication.ApplicationDetails applicationDetails;
    @GuardedBy("this")
    private GatewayApplication gatewayApplication;
    /**
     * The configuration loaded and validated by start, null before then. That is why getIdentifier
     * and getGlobalApplicationConfig check it, while getExecutorService and isMetricsEnabled
     * assume start has already run.
     */
    @GuardedBy("this")
    private ApplicationConfiguration initialApplicationConfiguration;
    /**
     * The internal {@link ScheduledExecutorService} used by Gateway.
     * A fixed number of threads are created. This is configurable as a framework configuration.
     */
    @GuardedBy("this")
    private ScheduledExecutorService internalScheduledExecutorService;
    /**
     * The external {@link ScheduledExecutorService}, created lazily on first request.
     */
    @GuardedBy("this")
    private ScheduledExecutorService externalScheduledExecutorService;
    /**
     * Hook registered by setRuntimeShutdownHook; shutdown removes it only when it is not running.
     */
    @GuardedBy("this")
    private Thread shutdownHookThread;

    /**
     * Only stores the collaborators; nothing is registered with the container until start.
     */
    GatewayFrameworkLoader(MutablePicoContainer container,
                           ObjectMapper simpleObjectMapper,
                           BootstrapConfigHandler bootstrapConfigHandler,
                           ClassLoader extDirectoryClassLoader,
                           ConverterFactory converterFactory) {
        this.container = container;
        this.simpleObjectMapper = simpleObjectMapper;
        this.bootstrapConfigHandler = bootstrapConfigHandler;
        this.extDirectoryClassLoader = extDirectoryClassLoader;
        this.converterFactory = converterFactory;
    }

    /**
     * Lets a caller supply the internal executor up front, so getInstanceValidator has one even
     * before start; start then replaces it with a new pool sized from the configuration.
     */
    GatewayFrameworkLoader(MutablePicoContainer container,
                           ObjectMapper simpleObjectMapper,
                           BootstrapConfigHandler bootstrapConfigHandler,
                           ClassLoader extDirectoryClassLoader,
                           ConverterFactory converterFactory,
                           ScheduledExecutorService internalScheduledExecutorService) {
        this(container, simpleObjectMapper, bootstrapConfigHandler, extDirectoryClassLoader, converterFactory);
        this.internalScheduledExecutorService = internalScheduledExecutorService;
    }

    /**
     * Must be called before start, which dereferences both applicationDetails and
     * gatewayApplication.
     */
    public synchronized void setApplication(final GatewayApplication application) {
        this.applicationDetails = application.getApplicationDetails();
        this.gatewayApplication = application;
    }

    /**
     * Builds the whole component graph synchronously and returns an already completed future, so
     * any failure in loading, validating or wiring is thrown from this call rather than carried in
     * the future.
     */
    @Override
    @SuppressWarnings("resource")
    public synchronized CompletableFuture<?> start() {
        // A mapper separate from simpleObjectMapper; it is the one given the secrets registers,
        // and it is passed wherever configuration is parsed with secrets, while simpleObjectMapper
        // is registered in the container for other uses.
        final ObjectMapper secretResolvingObjectMapper = new ObjectMapper();

        // Configure object mapper that is used to read and parse Secret annotations and values using same mechanism that is used to parse and resolve configuration
        ObjectMapperCustomizer.customize(
            secretResolvingObjectMapper,
            applicationDetails.getServiceTypes(),
            new SimpleModule(),
            sharedConfigSecretsRegister,
            serviceConfigSecretsRegister);

        // Add 'almost' default mapper for use everywhere else in the container
        simpleObjectMapper.addMixIn(ServiceConfiguration.class, ServiceConfigurationMixIn.class);

        // Registering instances lets any component with a matching constructor parameter receive
        // them through DEFAULT resolution.
        container.addComponent(simpleObjectMapper);

        container.addComponent(extDirectoryClassLoader);
        container.addComponent(converterFactory);
        // Registered by class, so the container builds CustomPublisherFactory itself and supplies
        // its constructor arguments.
        container.addComponent(CustomPublisherFactory.class);

        // Used directly by the initial config provider and by ConfigRegister; the container builds
        // its own JsonFileReader from the class registered further down.
        final JsonFileReader jsonFileReader = new JsonFileReader();

        // Chains the application config upgrader, driven by the application's declared
        // configuration version, with the framework config converter that starts from the V0
        // converter. The same converter instance serves the initial load here and, once
        // registered, the container's components.
        final LatestConfigConverter latestConfigConverter = new LatestConfigConverter(
            secretResolvingObjectMapper,
            new LatestGatewayAppConfigConverter(
                new GatewayApplicationConfigUpgrader(
                    (InternalApplicationDetails) applicationDetails
                ),
                applicationDetails.getConfigurationVersion()
            ),
            new LatestFrameworkConfigConverter(
                secretResolvingObjectMapper,
                V0FrameworkConfigConverter.INSTANCE
            )
        );
        container.addComponent(latestConfigConverter);

        // Built by hand rather than taken from the container, so the configuration can be loaded
        // before the executor, metrics and Diffusion components that depend on it are registered.
        final ApplicationConfigProvider applicationConfigProvider = new ApplicationConfigProvider(
            secretResolvingObjectMapper,
            simpleObjectMapper,
            jsonFileReader,
            new ApplicationConfigValidator(),
            latestConfigConverter,
            applicationDetails.getConfigurationVersion(),
            bootstrapConfigHandler.getUseLocalServices()
        );
        String configFile = bootstrapConfigHandler.getConfigFilePath();
        // Loads the file named by the bootstrap config and validates it against the shared config
        // types and the global schema; a failure here stops start before any executor exists.
        initialApplicationConfiguration = applicationConfigProvider
            .getAndValidate(configFile, applicationDetails.getSharedConfigTypes(), applicationDetails.getGlobalSchema());

        GlobalConfig globalConfig = initialApplicationConfiguration.getGlobalConfig();
        GlobalFrameworkConfig globalFrameworkConfig = globalConfig.getGlobalFrameworkConfig();
        Integer threadPoolSize = globalFrameworkConfig.getThreadPoolSize();
        LOG.info("Using thread pool of size: {}", threadPoolSize);
        // Example: with five services configured and a pool size of four, this call receives 5 and
        // 4.
        ServiceThreadPoolWarning.warnIfServiceCountExceedsThreadPoolSize(LOG,
            initialApplicationConfiguration.getServices().size(), threadPoolSize);
        // Created only after the configuration is read, since the pool size comes from it. It must
        // also precede getInstanceValidator below, which passes this executor to the validator.
        this.internalScheduledExecutorService = Executors.newScheduledThreadPool(
            threadPoolSize);
        container.addComponent(internalScheduledExecutorService);

        DiffusionConfig diffusionConfig = initialApplicationConfiguration.getDiffusion();

        container.addComponent(JsonFileReader.class);
        container.addComponent(ServiceSchemaMerger.class);
        // A class registration, separate from the local instance above; container components that
        // need a provider get one built by the container.
        container.addComponent(ApplicationConfigProvider.class);

        String applicationType = applicationDetails.getApplicationType();
        String applicationId = initialApplicationConfiguration.getId();

        MetricsConfig metricsConfig = globalFrameworkConfig.getMetricsConfig();

        // getGatewayMeterRegistry asks the application for its registry, and the handler receives
        // that registry together with the metrics config, the application type and the id.
        GatewayMeterRegistry gatewayMeterRegistry = GatewayMeterRegistryHandler.handle(
            getGatewayMeterRegistry(metricsConfig, globalConfig.getGlobalApplicationConfig()),
            metricsConfig, applicationType, applicationId);
        container.addComponent(gatewayMeterRegistry);

        MeterRegistry meterRegistry = gatewayMeterRegistry.getMeterRegistry();
        // A null inner MeterRegistry selects the no-op meter, so a DiffusionConnectionMeter is
        // registered in either case.
        DiffusionConnectionMeter diffusionConnectionMeter = meterRegistry == null
            ? new NoopDiffusionConnectionMeter()
            : new DiffusionConnectionMeterImpl(meterRegistry);

        container.addComponent(diffusionConnectionMeter);

        // Registered under a string key. The reconnect interval is fixed as the first constructor
        // argument, and the other two arguments come from the container.
        container
            .addComponent("reconnectionStrategy", ReconnectionStrategyImpl.class,
                new ConstantParameter(diffusionConfig.getReconnectIntervalMs()),
                DEFAULT, DEFAULT);

        ConfigurationMode configurationMode = globalFrameworkConfig.getMode();
        // Serialised form of the initial configuration, produced with both mappers; it feeds the
        // instance validator and the mode-specific startup configuration registerer.
        String rawInitialApplicationConfiguration = SecretConfigSerializer
            .getRawConfiguration(initialApplicationConfiguration,
                secretResolvingObjectMapper, simpleObjectMapper,
                ApplicationConfiguration.class);
        // Needs internalScheduledExecutorService to be set already, which the pool creation above
        // guarantees.
        InstanceValidator instanceValidator = getInstanceValidator(
            configurationMode,
            bootstrapConfigHandler.getAutoSaveToFile(),
            rawInitialApplicationConfiguration
        );

        // The Diffusion config, application type and id are fixed arguments; only the second
        // constructor argument is resolved from the container.
        container.addComponent("diffusionSessionProvider", DiffusionSessionProviderImpl.class,
            new ConstantParameter(diffusionConfig),
            DEFAULT,
            new ConstantParameter(applicationType),
            new ConstantParameter(applicationId));

        container.addComponent(DiffusionClientImpl.class);
        container.addComponent(MissingTopicNotificationRequestHandler.class);
        container.addComponent(UpdateHandlerFactory.class);
        container.addComponent(gatewayApplication);

        // Only dynamic mode with auto-save enabled writes changes back to the config file; static
        // mode, or auto-save turned off, gets NoPersister plus the warning.
        if (ConfigurationMode.DYNAMIC.equals(configurationMode)
                && bootstrapConfigHandler.getAutoSaveToFile()) {
            container.addComponent(new ConfigurationFilePersister(configFile, simpleObjectMapper));
        }
        else {
            LOG.warn("The application is configured not to persist configuration changes to file. Hence, any changes to configuration during runtime or configuration upgrade to latest version, will not be persisted to local file. They will still be persisted to server.");
            container.addComponent(NoPersister.class);
        }

        // Fetching ConfigurationPersister returns whichever persister was just registered, so this
        // must follow the if/else above.
        final ConfigRegister configRegister = new ConfigRegister(
            jsonFileReader,
            secretResolvingObjectMapper,
            simpleObjectMapper,
            container.getComponent(ConfigurationPersister.class));

        // Seeds the register with the validated initial configuration before the register is added
        // to the container.
        configRegister.setApplicationConfiguration(initialApplicationConfiguration);

        container.addComponent(configRegister);
        // Gets the shared secrets register, while the service registers below get the service
        // secrets register, so shared and per-service secrets are collected separately.
        container.addComponent("sharedConfigRegister", SharedConfigRegister.class, DEFAULT,
            new ConstantParameter(sharedConfigSecretsRegister));

        container.addComponent(ServiceHandlerValidator.class);
        container.addComponent(PollingSourceServiceFactory.class);
        // Each of the four service registers takes two container-resolved arguments and the
        // service secrets register as the third.
        container.addComponent("PollingSourceServiceRegister", PollingSourceServiceRegister.class,
            DEFAULT,
            DEFAULT, new ConstantParameter(serviceConfigSecretsRegister));
        container.addComponent(StreamingSourceServiceFactory.class);
        container.addComponent("StreamingSourceServiceRegister",
            StreamingSourceServiceRegister.class, DEFAULT, DEFAULT,
            new ConstantParameter(serviceConfigSecretsRegister));
        container.addComponent(DiffusionSubscriptionRegister.class);
        container.addComponent(SinkServiceFactory.class);
        container.addComponent(HybridServiceFactory.class);

        container.addComponent("SinkServiceRegister", SinkServiceRegister.class, DEFAULT, DEFAULT,
            new ConstantParameter(serviceConfigSecretsRegister));
        container.addComponent("HybridServiceRegister", HybridServiceRegister.class,
            DEFAULT, DEFAULT,
            new ConstantParameter(serviceConfigSecretsRegister));

        // Must come after the four register registrations above, because it fetches register
        // instances from the container; fetching them instantiates them and their dependencies.
        List<ServiceRegister<?>> requiredServiceRegisters = getRequiredServiceRegisters();

        // Each validator is given the secret-resolving mapper and the required registers list; the
        // two source validators differ only in the core config class they receive.
        container.addComponent("pollingSourceValidator", SourceServiceValidator.class,
            new ConstantParameter(secretResolvingObjectMapper), DEFAULT, new ConstantParameter(requiredServiceRegisters),
            new ConstantParameter(PollingSourceServiceCoreConfig.class));
        container.addComponent("StreamingSourceValidator", SourceServiceValidator.class,
            new ConstantParameter(secretResolvingObjectMapper), DEFAULT, new ConstantParameter(requiredServiceRegisters),
            new ConstantParameter(StreamingSourceServiceCoreConfig.class));
        container.addComponent("SinkServiceValidator", SinkServiceValidator.class,
            new ConstantParameter(secretResolvingObjectMapper), DEFAULT, new ConstantParameter(requiredServiceRegisters));
        container.addComponent("HybridServiceValidator", HybridServiceValidator.class,
            new ConstantParameter(secretResolvingObjectMapper), DEFAULT, new ConstantParameter(requiredServiceRegisters));
        container.addComponent("SharedConfigValidator", SharedConfigValidator.class,
            new ConstantParameter(secretResolvingObjectMapper), DEFAULT, new ConstantParameter(requiredServiceRegisters));

        // Keyed by its own class rather than a string, with the secret-resolving mapper and the
        // application details as fixed arguments.
        container.addComponent(HiddenFieldHandler.class, HiddenFieldHandler.class,
            new ConstantParameter(secretResolvingObjectMapper),
            new ConstantParameter(applicationDetails));

        // The source, sink and hybrid validators are looked up by their string keys and passed as
        // instances, since two SourceServiceValidator registrations exist and type alone cannot
        // tell them apart. SharedConfigValidator is not passed here.
        container.addComponent("ServiceTypeRegister", ServiceTypeRegisterImpl.class, DEFAULT, DEFAULT, DEFAULT,
            DEFAULT, DEFAULT, DEFAULT, DEFAULT,
            new ConstantParameter(container.getComponent("pollingSourceValidator")),
            new ConstantParameter(container.getComponent("StreamingSourceValidator")),
            new ConstantParameter(container.getComponent("SinkServiceValidator")),
            new ConstantParameter(container.getComponent("HybridServiceValidator")),
            new ConstantParameter(configurationMode), DEFAULT, DEFAULT);

        // The aggregator gets the same required registers list, so pause and resume reach only the
        // registers for service modes the application declares.
        container.addComponent("ServiceRegistersAggregator", ServiceRegistersAggregator.class,
            new ConstantParameter(requiredServiceRegisters), DEFAULT);

        container.addComponent(DiffusionValueCacheProviderImpl.class);

        container.addComponent(DiffusionValueCache.class);

        // Gets the secret-resolving mapper as a fixed argument; its other argument comes from the
        // container.
        container.addComponent("ServiceStartUpHandlerImpl", ServiceStartUpHandlerImpl.class,
            new ConstantParameter(secretResolvingObjectMapper), DEFAULT);

        // Adds the mode-specific startup registerer and request stream; an unsupported mode throws
        // here, before container.start.
        setUpServiceRequestStream(configurationMode, rawInitialApplicationConfiguration);

        // The loader itself is passed as a constant, so the handler holds this instance. Example:
        // application type "t" with id "a" gives the identifier "t:a".
        container.addComponent("gatewayRegisterer", GatewayRegistrationHandler.class,
            DEFAULT, DEFAULT, new ConstantParameter(instanceValidator),
            new ConstantParameter(this), new ConstantParameter(applicationType + ":" + applicationId),
            new ConstantParameter(TRANSIENT_ERROR_RETRY_INTERVAL_MS),
            new ConstantParameter(TRANSIENT_ERROR_MAX_RETRIES),
            new ConstantParameter(globalFrameworkConfig.getAllowPassiveInstances()));
        // Six container-resolved arguments plus the reconnect interval, the same value given to
        // the reconnection strategy.
        container.addComponent("diffusionSessionListener", DiffusionSessionListener.class,
            DEFAULT, DEFAULT, DEFAULT, DEFAULT, DEFAULT, DEFAULT,
            new ConstantParameter(diffusionConfig.getReconnectIntervalMs()));

        // PicoContainer starts its lifecycle components here, so every registration above must be
        // made before this call.
        container.start();

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Completes with null when no aggregator is registered, as happens before start. Otherwise it
     * completes with true once pauseServices finishes, whether normally or exceptionally, because
     * the handler ignores the throwable.
     */
    @Override
    public synchronized CompletableFuture<Boolean> pause(PauseReason pauseReason) {
        ServiceRegistersAggregator serviceRegistersAggregator = container
            .getComponent(ServiceRegistersAggregator.class);

        if (serviceRegistersAggregator == null) {
            return CompletableFuture.completedFuture(null);
        }

        CompletableFuture<Boolean> pauseAllCf = new CompletableFuture<>();
        serviceRegistersAggregator.pauseServices(pauseReason).whenComplete((v, t) -> pauseAllCf.complete(true));

        return pauseAllCf;
    }

    /**
     * Mirrors pause: null when start has not registered the aggregator, otherwise true once
     * resumeServices completes in any way.
     */
    @Override
    public synchronized CompletableFuture<Boolean> resume(ResumeReason resumeReason) {
        ServiceRegistersAggregator serviceRegistersAggregator = container
            .getComponent(ServiceRegistersAggregator.class);

        if (serviceRegistersAggregator == null) {
            return CompletableFuture.completedFuture(null);
        }

        CompletableFuture<Boolean> resumeAllCf = new CompletableFuture<>();
        serviceRegistersAggregator.resumeServices(resumeReason).whenComplete((v, t) -> resumeAllCf.complete(true));
        return resumeAllCf;
    }

    /**
     * Steps run in a fixed order: services, then the application, then the session listener
     * futures, the Diffusion client, both executors and finally the container, so each later step
     * runs after the components that used it have stopped.
     */
    @SuppressFBWarnings("MT_CORRECTNESS")
    @Override
    public synchronized CompletableFuture<?> shutdown() {
        if (shutdown) {
            return CompletableFuture.completedFuture(null);
        }

        LOG.info("Shutting down application.");

        try {
            // A failed service shutdown is logged and turned into a normal completion, so
            // gatewayApplication.stop still runs; the whole chain is waited on for at most two
            // minutes.
            shutdownServices()
                .exceptionally(ex -> {
                    LOG.warn("Error occurred while shutting down services.", ex);
                    return null;
                }).thenRun(() -> gatewayApplication.stop()).get(2, TimeUnit.MINUTES);
        }
        catch (InterruptedException | ExecutionException | TimeoutException ex) {
            // A timeout, interruption or failure in stop is only logged; shutdown continues with
            // the remaining steps.
            LOG.error("Error occurred when stopping services and application", ex);
        }

        // The container returns null for a type it lacks, which is the case when start never ran,
        // hence the null checks.
        DiffusionSessionListener diffusionSessionListener = container.getComponent(DiffusionSessionListener.class);
        if (diffusionSessionListener != null) {
            diffusionSessionListener.cancelFutures();
        }

        DiffusionClient diffusionClient = container.getComponent(DiffusionClient.class);
        if (diffusionClient != null) {
            diffusionClient.terminate();
        }

        // Each executor gets up to ten seconds. The external one stays null unless
        // getExecutorService was called, and stopExecutorService tolerates that.
        this.stopExecutorService(internalScheduledExecutorService);
        this.stopExecutorService(externalScheduledExecutorService);

        // Set only after the cleanup above, so a repeated call returns early instead of touching
        // the disposed container.
        shutdown = true;

        this.container.dispose();

        // When shutdown runs inside the hook thread, that thread is alive and removal is skipped,
        // since the JVM rejects removing hooks once it is shutting down. After an explicit
        // shutdown the unstarted hook is removed, so it will not run again.
        if (shutdownHookThread != null && !shutdownHookThread.isAlive()) {
            Runtime.getRuntime().removeShutdownHook(shutdownHookThread);
        }

        LOG.debug("Successfully terminated application.");

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Retrieve a component instance.
     */
    synchronized <T> T getInstance(Class<T> clazz) {
        return container.getComponent(clazz);
    }

    /**
     * Returns null before start, since ConfigRegister is only registered there.
     */
    synchronized String getConfiguration() {
        final ConfigRegister configRegister = container.getComponent(ConfigRegister.class);

        if (configRegister == null) {
            return null;
        }

        return configRegister.getConfig();
    }

    synchronized String getIdentifier() {
        if (initialApplicationConfiguration == null) {
            return null;
        }

        return initialApplicationConfiguration.getId();
    }

    /**
     * Reads the global application config of the initial configuration, not of later changes held
     * elsewhere in this class.
     */
    synchronized Map<String, Object> getGlobalApplicationConfig() {
        if (initialApplicationConfiguration == null) {
            return null;
        }

        return initialApplicationConfiguration.getGlobalConfig().getGlobalApplicationConfig();
    }

    /**
     * Requires start to have run, otherwise the client lookup returns null. The listener
     * registered in start is handed to the client's initialize.
     */
    synchronized CompletableFuture<?> initializeDiffusionClient() {
        return container.getComponent(DiffusionClient.class)
            .initialize(container.getComponent(DiffusionSessionListener.class));
    }

    /**
     * The hook calls the synchronized shutdown, so at JVM exit it waits for any call holding the
     * loader's lock.
     */
    synchronized void setRuntimeShutdownHook() {
        shutdownHookThread = new Thread(this::shutdown);
        Runtime.getRuntime().addShutdownHook(shutdownHookThread);
    }

    /**
     * Tries an orderly shutdown first, waiting up to ten seconds, then calls shutdownNow for
     * anything still running. An interrupt while waiting is logged and falls through to the same
     * isTerminated check.
     */
    private void stopExecutorService(final ExecutorService executorService) {
        if (executorService == null) {
            return;
        }

        executorService.shutdown();

        try {
            LOG.debug("Waiting for threads to terminate");
            executorService.awaitTermination(10000, MILLISECONDS);
        } catch (final InterruptedException ex) {
            LOG.warn("Interrupted when trying to shut down executor service");
        }

        if (!executorService.isTerminated()) {
            executorService.shutdownNow();
        }
    }

    /**
     * Collects a shutdown future from each service register present in the container and combines
     * them with allOf. With no registers the result is already complete; it completes
     * exceptionally if any register's future does.
     */
    private CompletableFuture<?> shutdownServices() {
        List<CompletableFuture<?>> shutdownCfs = new ArrayList<>();

        PollingSourceServiceRegister pollingSourceServiceRegister = container.getComponent(PollingSourceServiceRegister.class);
        if (pollingSourceServiceRegister != null) {
            shutdownCfs.add(pollingSourceServiceRegister.shutdown());
        }

        StreamingSourceServiceRegister streamingSourceServiceRegister = container.getComponent(StreamingSourceServiceRegister.class);
        if (streamingSourceServiceRegister != null) {
            shutdownCfs.add(streamingSourceServiceRegister.shutdown());
        }

        SinkServiceRegister sinkServiceRegister = container.getComponent(SinkServiceRegister.class);
        if (sinkServiceRegister != null) {
            shutdownCfs.add(sinkServiceRegister.shutdown());
        }

        HybridServiceRegister hybridServiceRegister = container.getComponent(HybridServiceRegister.class);
        if (hybridServiceRegister != null) {
            shutdownCfs.add(hybridServiceRegister.shutdown());
        }

        return CompletableFuture.allOf(shutdownCfs.toArray(new CompletableFuture<?>[0]));
    }

    /**
     * Static mode registers a startup registerer that receives the raw configuration, plus a
     * static request stream. Dynamic mode does the same with the dynamic classes and also passes
     * the useLocalServices flag. Both request streams get an application operations handler built
     * around this loader.
     */
    private void setUpServiceRequestStream(ConfigurationMode configurationMode,
                                           String rawInitialApplicationConfiguration) {
        switch (configurationMode) {
            case STATIC:
                this.container.addComponent(
                    "StaticStartupConfigurationRegisterer",
                    StaticStartupConfigurationRegisterer.class,
                    DEFAULT,
                    DEFAULT,
                    new ConstantParameter(rawInitialApplicationConfiguration),
                    DEFAULT,
                    DEFAULT
                );
                container.addComponent(
                    "StaticServiceRequestStreamImpl",
                    StaticServiceRequestStream.class,
                    DEFAULT,
                    DEFAULT,
                    DEFAULT,
                    DEFAULT,
                    new ConstantParameter(OperationsHandlerProvider.createApplicationOpHandler(this)),
                    DEFAULT,
                    DEFAULT);
                break;

            case DYNAMIC:
                this.container.addComponent(
                    "DynamicStartupConfigurationRegisterer",
                    DynamicStartupConfigurationRegisterer.class,
                    DEFAULT,
                    DEFAULT,
                    DEFAULT,
                    DEFAULT,
                    DEFAULT,
                    new ConstantParameter(rawInitialApplicationConfiguration),
                    new ConstantParameter(bootstrapConfigHandler.getUseLocalServices())
                );
                this.container.addComponent(
                    "ServiceRequestStreamImpl", DynamicServiceRequestStream.class,
                    DEFAULT,
                    DEFAULT,
                    DEFAULT,
                    DEFAULT,
                    new ConstantParameter(OperationsHandlerProvider.createApplicationOpHandler(this)),
                    DEFAULT,
                    DEFAULT,
                    DEFAULT);
                break;

            // Any other mode is rejected, which stops start before container.start.
            default:
                throw new IllegalArgumentException(
                    "Passed configuration mode '" + configurationMode + "' is not supported.");
        }
    }

    /**
     * Static mode gives the validator the serialised configuration bytes with the Diffusion url,
     * principal and password removed. Any other mode is treated as dynamic and passes only the
     * auto-save flag as text, so true becomes the bytes of "true".
     */
    InstanceValidator getInstanceValidator(
        ConfigurationMode applicationMode,
        boolean autoSaveToFile,
        String applicationConfigurationString) {
        if (ConfigurationMode.STATIC.equals(applicationMode)) {
            return new InstanceValidatorImpl(internalScheduledExecutorService, ConfigurationMode.STATIC,
                getAppConfigStringWithoutDiffusionConnectionDetails(applicationConfigurationString),
                TRANSIENT_ERROR_RETRY_INTERVAL_MS, TRANSIENT_ERROR_MAX_RETRIES);
        }
        else {
            return new InstanceValidatorImpl(internalScheduledExecutorService, ConfigurationMode.DYNAMIC,
                String.valueOf(autoSaveToFile).getBytes(Util.DEFAULT_CHARSET), TRANSIENT_ERROR_RETRY_INTERVAL_MS,
                TRANSIENT_ERROR_MAX_RETRIES);
        }

    }

    /**
     * Reduces the service types to their distinct modes: types with modes SINK, SINK and
     * POLLING_SOURCE give {SINK, POLLING_SOURCE}, and so two registers. groupingBy collects into a
     * HashMap, so the list follows hash order rather than declaration order. The registers must
     * already be registered, and a mode without a case throws IllegalStateException.
     */
    List<ServiceRegister<?>> getRequiredServiceRegisters() {
        Set<ServiceMode> supportedServiceModes = applicationDetails.getServiceTypes().stream()
            .collect(Collectors.groupingBy(ServiceType::getMode))
            .keySet();

        List<ServiceRegister<?>> requiredServiceRegisters = new ArrayList<>(supportedServiceModes.size());

        supportedServiceModes.forEach(serviceMode -> {
            switch (serviceMode) {
                case STREAMING_SOURCE:
                    requiredServiceRegisters.add(container.getComponent(StreamingSourceServiceRegister.class));
                    break;
                case POLLING_SOURCE:
                    requiredServiceRegisters.add(container.getComponent(PollingSourceServiceRegister.class));
                    break;
                case SINK:
                    requiredServiceRegisters.add(container.getComponent(SinkServiceRegister.class));
                    break;
                case HYBRID:
                    requiredServiceRegisters.add(container.getComponent(HybridServiceRegister.class));
                    break;
                default:
                    throw new IllegalStateException(serviceMode + " is not supported");
            }
        });
        return requiredServiceRegisters;
    }

    /**
     * The application receives the global application config only when metrics are enabled, and
     * null otherwise. Any exception it throws is wrapped in ApplicationInitializationException,
     * which aborts start.
     */
    GatewayMeterRegistry getGatewayMeterRegistry(MetricsConfig metricsConfig,
                                                 Map<String, Object> globalApplicationConfig) {
        try {
            return gatewayApplication.initializeGatewayMeterRegistry(
                (metricsConfig.isEnabled() ? globalApplicationConfig : null));
        }
        catch (Exception ex) {
            throw new ApplicationInitializationException("Failed to initialize the application", ex);
        }
    }

    /**
     * Parses the JSON, removes url, principal and password from the top-level diffusion object,
     * and writes it back as UTF-8 bytes. Example: a diffusion object holding those three keys and
     * one other keeps only the other key, and the rest of the document is unchanged. Parse
     * failures become IllegalStateException.
     */
    private byte[] getAppConfigStringWithoutDiffusionConnectionDetails(String applicationConfigurationString) {
        try {
            JsonNode configNode = simpleObjectMapper.readTree(applicationConfigurationString);
            JsonNode diffusionNode = configNode.get("diffusion");
            ObjectNode diffusionObjectNode = (ObjectNode) diffusionNode;
            diffusionObjectNode.remove("url");
            diffusionObjectNode.remove("principal");
            diffusionObjectNode.remove("password");

            return simpleObjectMapper.writeValueAsString(configNode).getBytes(StandardCharsets.UTF_8);
        }
        catch (JsonProcessingException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return an external {@link ScheduledExecutorService}, created on first call
     */
    synchronized ScheduledExecutorService getExecutorService() {
        // Created with the same pool size as the internal pool but as a distinct executor, so its
        // tasks do not share the internal threads. Start must already have loaded the
        // configuration.
        if (this.externalScheduledExecutorService == null) {
            this.externalScheduledExecutorService = Executors.newScheduledThreadPool(
                initialApplicationConfiguration.getGlobalConfig().getGlobalFrameworkConfig().getThreadPoolSize());
        }
        return this.externalScheduledExecutorService;
    }

    /**
     * Reads the flag from the initial configuration, so start must have run first.
     */
    synchronized boolean isMetricsEnabled() {
        return initialApplicationConfiguration
                .getGlobalConfig()
                .getGlobalFrameworkConfig()
                .getMetricsConfig()
                .isEnabled();
    }
}
