/*
 * Builds and holds, keyed by type name, the request handler used to add, update and remove
 * services of each type, along with the gateway service type descriptors. The polling, streaming,
 * sink and hybrid register methods first record the type in their own register. Every register
 * method then merges the type's schema with a base schema file and adds a descriptor built from
 * the merged schema. Last, it maps the type name to a new request handler wired to a register, a
 * validator and the supplied object mapper. The map and list are plain unsynchronized collections.
 */
package com.pridelia.gateway.services;

import static com.dortaria.diffusion.gateway.DiffusionGateway.newServiceType;
import static com.dortaria.diffusion.gateway.DiffusionGateway.newSharedConfigType;
import static java.util.Collections.unmodifiableList;

import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.config.model.latest.PollingSourceServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.config.model.latest.SinkServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.StreamingSourceServiceCoreConfig;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfigType;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.services.hybrid.HybridServiceRegister;
import com.pridelia.gateway.services.hybrid.HybridServiceValidator;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.services.sharedconfig.SharedConfigServiceHandler;
import com.pridelia.gateway.services.sharedconfig.SharedConfigServiceRequestHandler;
import com.pridelia.gateway.services.sharedconfig.SharedConfigValidator;
import com.pridelia.gateway.services.sink.SinkServiceRegister;
import com.pridelia.gateway.services.source.polling.PollingSourceServiceRegister;
import com.pridelia.gateway.services.source.streaming.StreamingSourceServiceRegister;
import com.pridelia.gateway.util.schema.ServiceSchemaMerger;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.gateway.Gateway;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

/**
 * A map of service types against the request handlers.
 */
@NotThreadSafe
public final class ServiceTypeRegisterImpl implements ServiceTypeRegister {

    /**
     * A map of service types against the relevant instance of {@link ServiceRequestHandler}
     */
    private final Map<String, ServiceRequestHandler> serviceTypeToServiceReqHandlerMap = new HashMap<>(3);

    /**
     * Descriptors in registration order. A name registered twice appears twice here, while the
     * handler map keeps only the last handler for that name.
     */
    private final List<Gateway.ServiceType> serviceTypes = new ArrayList<>(3);

    /**
     * Combines a base schema file name with a type's own schema string. The single result is used
     * for the descriptor and is handed to the handler.
     */
    private final ServiceSchemaMerger serviceSchemaMerger;

    /**
     * Given to every shared-config handler and request handler. Unlike the other registers, it is
     * never told about the type itself here.
     */
    private final SharedConfigRegister sharedConfigRegister;

    /**
     * Records polling types by name, and is also the register that polling handlers work against.
     */
    private final PollingSourceServiceRegister pollingSourceServiceRegister;

    /**
     * Records streaming types by name, and is also the register that streaming handlers work
     * against.
     */
    private final StreamingSourceServiceRegister streamingSourceServiceRegister;

    /**
     * Records sink types by name, and is also the register that sink handlers work against.
     */
    private final SinkServiceRegister sinkServiceRegister;

    /**
     * Records hybrid types by name, and is also the register that hybrid handlers work against.
     */
    private final HybridServiceRegister hybridServiceRegister;

    /**
     * Used only for shared-config types. The other kinds take their validators from the fields
     * declared after the constructor.
     */
    private final SharedConfigValidator sharedConfigValidator;

    /**
     * Only stores collaborators. The map and list start empty, so get returns null for every name
     * until a register method runs.
     */
    public ServiceTypeRegisterImpl(
            final ServiceSchemaMerger serviceSchemaMerger,
            final SharedConfigRegister sharedConfigRegister,
            final PollingSourceServiceRegister pollingSourceServiceRegister,
            final StreamingSourceServiceRegister streamingSourceServiceRegister,
            final SinkServiceRegister sinkServiceRegister,
            final HybridServiceRegister hybridServiceRegister,
            final SharedConfigValidator sharedConfigValidator,
            final GatewayServiceValidator<PollingSourceServiceCoreConfig> pollingServiceValidator,
            final GatewayServiceValidator<StreamingSourceServiceCoreConfig> streamingServiceValidator,
            final GatewayServiceValidator<SinkServiceCoreConfig> sinkServiceValidator,
            final HybridServiceValidator hybridServiceValidator,
            final Gateway.ConfigurationMode configurationMode,
            final ServiceRegistersAggregator serviceRegistersAggregator,
            final HiddenFieldHandler hiddenFieldHandler) {
        this.serviceSchemaMerger = serviceSchemaMerger;
        this.sharedConfigRegister = sharedConfigRegister;
        this.pollingSourceServiceRegister = pollingSourceServiceRegister;
        this.streamingSourceServiceRegister = streamingSourceServiceRegister;
        this.sinkServiceRegister = sinkServiceRegister;
        this.hybridServiceRegister = hybridServiceRegister;
        this.sharedConfigValidator = sharedConfigValidator;
        this.pollingServiceValidator = pollingServiceValidator;
        this.streamingServiceValidator = streamingServiceValidator;
        this.sinkServiceValidator = sinkServiceValidator;
        this.hybridServiceValidator = hybridServiceValidator;
        this.configurationMode = configurationMode;
        this.serviceRegistersAggregator = serviceRegistersAggregator;
        this.hiddenFieldHandler = hiddenFieldHandler;
    }

    private final GatewayServiceValidator<PollingSourceServiceCoreConfig> pollingServiceValidator;

    private final GatewayServiceValidator<StreamingSourceServiceCoreConfig> streamingServiceValidator;

    private final GatewayServiceValidator<SinkServiceCoreConfig> sinkServiceValidator;

    private final HybridServiceValidator hybridServiceValidator;

    /**
     * Passed unchanged to each ServiceHandler, but not to shared-config handlers.
     */
    private final Gateway.ConfigurationMode configurationMode;

    /**
     * Used only by shared-config handlers.
     */
    private final ServiceRegistersAggregator serviceRegistersAggregator;

    /**
     * Shared by the handlers of every kind, shared-config ones included.
     */
    private final HiddenFieldHandler hiddenFieldHandler;

    @Override
    public List<Gateway.ServiceType> getAll() {
        // The result is a read-only view over the live list, so a caller holding it sees later
        // registrations.
        return unmodifiableList(serviceTypes);
    }

    @Override
    public ServiceRequestHandler get(final String serviceTypeName) {
        // Returns null for a name that was never registered. ServiceStartUpHandlerImpl turns that
        // null into an ApplicationConfigurationException.
        return serviceTypeToServiceReqHandlerMap.get(serviceTypeName);
    }

    @Override
    public void registerPollingSourceServiceType(
            final ObjectMapper objectMapper,
            final ServiceType serviceType) {

        final String serviceTypeName = serviceType.getName();
        // The register learns the type before the schema merge. If merging then throws, the type
        // stays recorded there while get still returns null for it.
        pollingSourceServiceRegister.registerServiceType(serviceTypeName, serviceType);

        // Polling types merge against the polling base schema file. The other kinds differ only in
        // register, validator and base file.
        registerServiceType(objectMapper,
                pollingSourceServiceRegister,
                serviceType.getSchema(),
                serviceType.getDescription(),
                serviceTypeName,
                pollingServiceValidator,
                "pollingSourceServiceConfigSchema.json");
    }

    @Override
    public void registerStreamingSourceServiceType(
            final ObjectMapper objectMapper,
            final ServiceType serviceType) {

        final String serviceTypeName = serviceType.getName();
        // The same order as for polling: register first, then merge and build the handler.
        streamingSourceServiceRegister.registerServiceType(serviceTypeName, serviceType);

        registerServiceType(objectMapper,
                streamingSourceServiceRegister,
                serviceType.getSchema(),
                serviceType.getDescription(),
                serviceTypeName,
                streamingServiceValidator,
                "streamingSourceServiceConfigSchema.json");
    }

    @Override
    public void registerSinkServiceType(
            final ObjectMapper objectMapper,
            final ServiceType serviceType) {

        final String serviceTypeName = serviceType.getName();
        // The same order as for polling: register first, then merge and build the handler.
        sinkServiceRegister.registerServiceType(serviceTypeName, serviceType);

        registerServiceType(objectMapper,
                sinkServiceRegister,
                serviceType.getSchema(),
                serviceType.getDescription(),
                serviceTypeName,
                sinkServiceValidator,
                "sinkServiceConfigSchema.json");
    }

    @Override
    public void registerSharedConfigType(
            final ObjectMapper objectMapper,
            final SharedConfigType sharedConfigType) {

        final String completeSharedConfigSchema;
        try {
            // Shared-config types skip any kind-specific register and merge against their own base
            // schema. An IOException from the merge becomes an unchecked
            // ApplicationConfigurationException, so this method changes no state here.
            completeSharedConfigSchema = serviceSchemaMerger.merge("sharedConfigSchema.json",
                    sharedConfigType.getSchema());
        }
        catch (IOException ex) {
            throw new ApplicationConfigurationException("Failed to merge schemas", ex);
        }

        final String sharedConfigTypeName = sharedConfigType.getName();
        // Built by the shared-config factory instead of newServiceType, from the merged schema.
        final Gateway.ServiceType sharedConfigServiceType = newSharedConfigType(
                sharedConfigTypeName,
                sharedConfigType.getDescription(),
                completeSharedConfigSchema
        );

        // The descriptor goes into the list before the handler is mapped, which is the same order
        // registerServiceType uses.
        serviceTypes.add(sharedConfigServiceType);

        final var sharedConfigServiceHandler = new SharedConfigServiceHandler(
                sharedConfigTypeName,
                completeSharedConfigSchema,
                sharedConfigRegister,
                serviceRegistersAggregator,
                sharedConfigValidator,
                objectMapper,
                hiddenFieldHandler
        );

        // Putting under a name that already exists replaces the previous handler for that type.
        serviceTypeToServiceReqHandlerMap.put(sharedConfigTypeName, new SharedConfigServiceRequestHandler(
                sharedConfigRegister,
                sharedConfigServiceHandler,
                objectMapper
        ));
    }

    @Override
    public void registerHybridServiceType(
            final ObjectMapper objectMapper,
            final ServiceType serviceType) {
        final String serviceTypeName = serviceType.getName();
        // The same order as the other kinds: register first, then merge and build the handler.
        hybridServiceRegister.registerServiceType(serviceTypeName, serviceType);

        registerServiceType(objectMapper,
                hybridServiceRegister,
                serviceType.getSchema(),
                serviceType.getDescription(),
                serviceTypeName,
                hybridServiceValidator,
                "hybridServiceConfigSchema.json");
    }

    /**
     * Helper shared by the polling, streaming, sink and hybrid kinds. T ties the register and
     * validator to one core configuration type, so the ServiceHandler built from them agrees on
     * it.
     */
    private <T extends ServiceCoreConfiguration> void registerServiceType(
            final ObjectMapper objectMapper,
            final ServiceRegister<T> serviceRegister,
            final String schema,
            final String serviceDescription,
            final String serviceTypeName,
            final ServiceValidator<T> serviceValidator,
            final String serviceSchemaFile) {

        final String completeServiceSchema;
        try {
            // For example, a sink type merges sinkServiceConfigSchema.json with its own schema
            // string. That one result then feeds both the descriptor and the ServiceHandler.
            completeServiceSchema = serviceSchemaMerger.merge(serviceSchemaFile, schema);
        }
        catch (IOException ex) {
            // Failure is unchecked and leaves the list and map unchanged, although the caller has
            // already recorded the type in its register.
            throw new ApplicationConfigurationException("Failed to merge schemas", ex);
        }

        final Gateway.ServiceType serviceType = newServiceType(serviceTypeName, serviceDescription,
                completeServiceSchema
        );

        serviceTypes.add(serviceType);

        // Receives the merged schema, not the type's raw schema, together with the configuration
        // mode and hidden field handler.
        final FrameworkServiceHandler<T> serviceHandler = new ServiceHandler<>(
                serviceTypeName,
                completeServiceSchema,
                serviceRegister,
                serviceValidator,
                configurationMode,
                hiddenFieldHandler);

        // The request handler is given the same serviceRegister as the ServiceHandler. As a
        // result, updateService looks up existing services in the register that this type's
        // ServiceHandler was given.
        serviceTypeToServiceReqHandlerMap.put(serviceTypeName, new ServiceRequestHandlerImpl<>(
                serviceRegister,
                serviceHandler,
                objectMapper
        ));
    }
}
