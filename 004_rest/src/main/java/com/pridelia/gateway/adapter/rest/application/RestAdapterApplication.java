/*
 * Turns configured REST endpoints into polling sources for the gateway framework. Its
 * framework-facing methods each do one phase of the work. getApplicationDetails declares one
 * shared configuration type and one polling service type, both described by the same adapter
 * schema text. initialize captures the context id and executor, and initializeGatewayMeterRegistry
 * builds the meter registry. addPollingSource wires a mapped invoker definition, an auth provider,
 * a REST invoker and a polling handler for each service, while start and stop bracket the metrics
 * server. The executor and meter registry are mutable fields that later calls read, so initialize
 * and registry setup have to run before start and addPollingSource.
 */
package com.pridelia.gateway.adapter.rest.application;

import com.pridelia.gateway.adapter.rest.content.ContentMapper;
import com.pridelia.gateway.adapter.rest.handler.HandlerDefinition;
import com.pridelia.gateway.adapter.rest.handler.RestPollingSourceHandler;
import com.pridelia.gateway.adapter.rest.handler.RestPollingSourceHandlerFactory;
import com.pridelia.gateway.adapter.rest.handler.ServiceToHandlerDefinitionMapper;
import com.pridelia.gateway.adapter.rest.invoker.RestInvoker;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerDefinition;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerFactory;
import com.pridelia.gateway.adapter.rest.invoker.ServiceToRestInvokerDefinitionMapper;
import com.pridelia.gateway.adapter.rest.invoker.impl.AuthProviderFactory;
import com.pridelia.gateway.framework.ApplicationContext;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.framework.exceptions.ApplicationInitializationException;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.MetricsHandler;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The REST adapter application.
 */
public final class RestAdapterApplication implements GatewayApplication {

    private static final Logger LOG = LoggerFactory.getLogger(RestAdapterApplication.class);
    /**
     * These type names are the keys under which the two configuration sections are registered in
     * getApplicationDetails, and the service type name is also spliced into the shared type's
     * description text.
     */
    private static final String REST_SHARED_CONFIG_TYPE = "restSharedConfigType";
    private static final String REST_POLLING_SERVICE_TYPE = "restPollingServiceType";
    /**
     * Passed to the details builder together with the application name, and exposed to
     * same-package code through getConfigurationVersion.
     */
    private static final int CONFIGURATION_VERSION = 1;

    /**
     * Raw JSON schema text loaded by the caller: the global schema covers application-wide
     * parameters, and the adapter schema is attached to both configuration types.
     */
    private final String globalSchema;
    private final String restAdapterSchema;
    private final String applicationName;
    /**
     * The same instance is handed to every invoker that addPollingSource creates.
     */
    private final ContentMapper<Object> contentMapper;
    private final RestInvokerFactory restInvokerFactory;
    private final ServiceToRestInvokerDefinitionMapper serviceToRestInvokerDefinitionMapper;
    private final RestPollingSourceHandlerFactory restPollingSourceHandlerFactory;
    private final ServiceToHandlerDefinitionMapper serviceToHandlerDefinitionMapper;
    private final MetricsHandler metricsHandler;
    private final AuthProviderFactory authProviderFactory;

    /**
     * Not final because the framework supplies the context only after construction; start, stop
     * and addPollingSource read these fields, so they stay null until initialize runs.
     */
    private String applicationContextId;
    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Set by initializeGatewayMeterRegistry; addPollingSource passes it to each handler, so a
     * handler created before that method runs receives null.
     */
    private MeterRegistry meterRegistry;

    /**
     * Create the adapter.
     *
     * @param globalSchema global JSON schema text
     * @param restAdapterSchema adapter JSON schema text
     * @param applicationName the application name
     * @param contentMapper the content mapper
     * @param restInvokerFactory REST http invoker factory
     * @param serviceToRestInvokerDefinitionMapper service to REST invoker definition mapper
     * @param restPollingSourceHandlerFactory REST polling source handler factory
     * @param serviceToHandlerDefinitionMapper service to handler definition mapper
     * @param metricsHandler handles the registration of the meter values
     * @param authProviderFactory creates instances of the {@link AuthProvider}
     */
    public RestAdapterApplication(
        final String globalSchema,
        final String restAdapterSchema,
        final String applicationName,
        final ContentMapper<Object> contentMapper,
        final RestInvokerFactory restInvokerFactory,
        final ServiceToRestInvokerDefinitionMapper serviceToRestInvokerDefinitionMapper,
        final RestPollingSourceHandlerFactory restPollingSourceHandlerFactory,
        final ServiceToHandlerDefinitionMapper serviceToHandlerDefinitionMapper,
        final MetricsHandler metricsHandler,
        final AuthProviderFactory authProviderFactory) {
        this.globalSchema = globalSchema;
        this.restAdapterSchema = restAdapterSchema;
        this.applicationName = applicationName;
        this.contentMapper = contentMapper;
        this.restInvokerFactory = restInvokerFactory;
        this.serviceToRestInvokerDefinitionMapper = serviceToRestInvokerDefinitionMapper;
        this.restPollingSourceHandlerFactory = restPollingSourceHandlerFactory;
        this.serviceToHandlerDefinitionMapper = serviceToHandlerDefinitionMapper;
        this.metricsHandler = metricsHandler;
        this.authProviderFactory = authProviderFactory;
    }

    @Override
    public CompletableFuture<?> start() {
        LOG.info("Starting '{}', application id: '{}'", applicationName, applicationContextId);
        try {
            // Uses the executor captured in initialize. The checked IOException is rethrown as the
            // framework's initialization exception, so a failed metrics server start surfaces as
            // an exception thrown from start rather than as a failed future.
            metricsHandler.initializePrometheusServer(scheduledExecutorService);
        } catch (final IOException ex) {
            throw new ApplicationInitializationException("Failed to initialize prometheus server", ex);
        }
        // All startup work above is synchronous, so an already completed future is returned.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<?> stop() {
        LOG.info("Shutting down '{}', application id: '{}'", applicationName, applicationContextId);
        // Only the metrics resources are released; the executor came from the application context
        // and is not shut down here.
        metricsHandler.cleanup();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public GatewayMeterRegistry initializeGatewayMeterRegistry(final Map<String, Object> globalParams) {
        // The registry is built from the global parameters and kept in a field so addPollingSource
        // can hand it to each polling handler.
        meterRegistry = metricsHandler.initializeMeterRegistry(globalParams);
        // The lambda reads the field on every call instead of capturing its current value, so the
        // returned registry view reflects any later reassignment of meterRegistry.
        return () -> meterRegistry;
    }

    @Override
    public GatewayApplication.ApplicationDetails getApplicationDetails() throws ApplicationConfigurationException {
        LOG.debug("About to create application details");

        // Both entries reference the same adapter schema, so a shared configuration can hold the
        // complete set of service parameters, which a service refers to and overrides with its own
        // values.
        final GatewayApplication.ApplicationDetails applicationDetails =
            DiffusionGatewayFramework.newApplicationDetailsBuilder()
            .globalSchema(globalSchema)
            .addSharedConfigType(
                REST_SHARED_CONFIG_TYPE,
                "Shared configuration containing complete configuration parameters as "
                    + REST_POLLING_SERVICE_TYPE
                    + " which can be referred to by services, overriding service specific unique configuration",
                restAdapterSchema)
            .addServiceType(
                REST_POLLING_SERVICE_TYPE,
                ServiceMode.POLLING_SOURCE,
                "A polling source service that is periodically polled to call configured REST"
                    + " endpoint for updates which are then published to "
                    + "Diffusion topics",
                restAdapterSchema)
            .build(applicationName, CONFIGURATION_VERSION);
        // Logs how many shared-config and service types the builder recorded; each was added by
        // one call above.
        LOG.debug(
            "Completed creating application details, application: '{}', containing sharedConfig types count: {}, "
                + " service types count: {}",
            applicationName,
            applicationDetails.getSharedConfigTypes().size(),
            applicationDetails.getServiceTypes().size());
        return applicationDetails;
    }

    @Override
    public void initialize(final ApplicationContext applicationContext) throws ApplicationConfigurationException {
        LOG.debug("About to initialize");
        // The id is used only in log messages, while the executor is shared by the metrics server
        // and every polling handler.
        this.applicationContextId = applicationContext.getId();
        this.scheduledExecutorService = applicationContext.getExecutorService();
        LOG.debug("Completed initialize, application id: '{}'", applicationContextId);
    }

    @Override
    public PollingSourceHandler addPollingSource(
        final ServiceDefinition serviceDefinition,
        final Publisher publisher,
        final StateHandler stateHandler) throws InvalidConfigurationException {

        LOG.debug("About to add polling source, service {}", serviceDefinition);

        // The invoker definition is mapped first because the auth provider is created from its
        // auth config together with the raw service definition.
        final RestInvokerDefinition invokerDefinition =
            serviceToRestInvokerDefinitionMapper.apply(serviceDefinition);
        final RestInvoker restInvoker = restInvokerFactory.createInvoker(
            invokerDefinition,
            contentMapper,
            authProviderFactory.create(serviceDefinition, invokerDefinition.getAuthConfig()));
        // Polling settings are mapped by a separate mapper from the same service definition that
        // the invoker settings came from.
        final HandlerDefinition handlerDefinition =
            serviceToHandlerDefinitionMapper.apply(serviceDefinition);

        // Combines the per-service objects (definition, publisher, state handler, invoker) with
        // the application-wide meter registry and executor; the factories are called afresh for
        // every service added.
        final RestPollingSourceHandler pollingSourceHandler =
            restPollingSourceHandlerFactory.createPollingSourceHandler(
                meterRegistry,
                handlerDefinition,
                publisher,
                stateHandler,
                restInvoker,
                scheduledExecutorService);

        LOG.debug(
            "Completed add polling source, service: '{}', source handler: '{}'",
            serviceDefinition,
            pollingSourceHandler);

        return pollingSourceHandler;
    }

    /**
     * Package-private accessor for the version passed to the details builder.
     */
    int getConfigurationVersion() {
        return CONFIGURATION_VERSION;
    }

}
