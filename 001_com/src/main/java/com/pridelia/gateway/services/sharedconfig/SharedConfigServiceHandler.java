/*
 * Drives the lifecycle of shared configs. Incoming configuration text is validated against this
 * handler's schema, the result is registered with SharedConfigRegister, and the masked
 * configuration is published on the service's request stream. An update is a remove followed by an
 * add under the same name, after which services tied to the shared config are restarted through
 * ServiceRegistersAggregator. Removal is refused while any such service still references the
 * shared config. Validation is delegated to SharedConfigValidator with this handler's schema.
 */
package com.pridelia.gateway.services.sharedconfig;

import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.FrameworkService;
import com.pridelia.gateway.services.FrameworkServiceHandler;
import com.pridelia.gateway.services.GatewayServiceException;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service handler for configuring shared configs.
 */
@ThreadSafe
public final class SharedConfigServiceHandler implements FrameworkServiceHandler<SharedCoreConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(SharedConfigServiceHandler.class);

    private final String serviceType;
    private final String schema;
    private final SharedConfigRegister sharedConfigRegister;
    private final ServiceRegistersAggregator serviceRegistersAggregator;
    private final SharedConfigValidator sharedConfigValidator;
    private final ObjectMapper objectMapper;
    private final HiddenFieldHandler hiddenFieldHandler;

    /**
     * Constructor.
     * 
     * @param serviceType the service type
     * @param schema the service schema
     * @param sharedConfigRegister tracks the shared configs
     * @param serviceRegistersAggregator service handlers
     * @param sharedConfigValidator shared config validators
     * @param objectMapper object mapper
     * @param hiddenFieldHandler hidden field handler
     */
    public SharedConfigServiceHandler(String serviceType,
                                      String schema,
                                      SharedConfigRegister sharedConfigRegister,
                                      ServiceRegistersAggregator serviceRegistersAggregator,
                                      SharedConfigValidator sharedConfigValidator,
                                      ObjectMapper objectMapper,
                                      HiddenFieldHandler hiddenFieldHandler) {
        this.serviceType = serviceType;
        this.schema = schema;
        this.sharedConfigRegister = sharedConfigRegister;
        this.serviceRegistersAggregator = serviceRegistersAggregator;
        this.sharedConfigValidator = sharedConfigValidator;
        this.objectMapper = objectMapper;
        this.hiddenFieldHandler = hiddenFieldHandler;
    }

    @Override
    public FrameworkService add(String serviceName, String description, SharedCoreConfig coreSharedConfig) {
        // Makes the service name available to Jackson as an injectable value called serviceName
        // for any deserialized type that requests it. It is set on the mapper this handler holds,
        // so it applies to later reads through that mapper.
        final InjectableValues inject = new InjectableValues.Std().addValue("serviceName", serviceName);
        objectMapper.setInjectableValues(inject);

        // The stream is created empty and filled after registration, because the masked text is
        // derived from what register has just written to the config register.
        final SharedConfigRequestStream requestStream = new SharedConfigRequestStream(serviceName, schema);
        final SharedConfigService registeredService =
            sharedConfigRegister.register(serviceName, description, serviceType, coreSharedConfig, requestStream);
        // Hidden fields are masked by the rules for this handler's service type. The masked text
        // is what gets both logged and served, never the raw text.
        final String filteredConfig = hiddenFieldHandler.hideServiceHiddenFields(
            serviceType,
            registeredService.getRawCoreConfiguration());
        requestStream.setConfigurationWithHiddenFields(filteredConfig);
        LOG.info("Registered {} with configuration {}", registeredService, filteredConfig);
        return registeredService;
    }

    @Override
    public CompletableFuture<FrameworkService> update(String sharedConfigServiceName, String description, String configuration)
        throws InvalidConfigurationException {
        // Validation runs before anything is removed. An invalid configuration therefore throws
        // InvalidConfigurationException and leaves the existing shared config registered.
        final SharedCoreConfig coreSharedConfig = validateAndGet(sharedConfigServiceName, configuration);

        // remove throws synchronously for an unknown name. Otherwise its future is already
        // complete, so the add runs straight after and gives the service a new random ID.
        return sharedConfigRegister.remove(sharedConfigServiceName)
            .thenCompose(x -> {
                final FrameworkService newService = add(sharedConfigServiceName, description, coreSharedConfig);
                final CompletableFuture<FrameworkService> cf = new CompletableFuture<>();
                // The returned future completes with the new service even if restarting dependent
                // services fails; that failure is only logged.
                serviceRegistersAggregator.restartServices(sharedConfigServiceName)
                    .whenComplete((result, ex) -> {
                        if (ex != null) {
                            LOG.error("Error occurred when restarting services associated with shared config {}",
                                      sharedConfigServiceName, ex);
                        }
                        cf.complete(newService);
                    });
                return cf;
            });
    }

    @Override
    public CompletableFuture<?> remove(String sharedConfigName) {
        // Checked before removal so that a shared config still in use stays registered. The
        // exception is thrown directly, not returned as a failed future.
        if (serviceRegistersAggregator.checkAnyServiceAssociatedWithSharedConfig(sharedConfigName)) {
            throw new GatewayServiceException("Failed to remove sharedConfig as there are one or more " +
                                                  "Source services associated with it");
        }
        return sharedConfigRegister.remove(sharedConfigName);
    }

    /**
     * Validates without the uniqueness check, which fits update, where the name is already
     * registered.
     */
    @Override
    public SharedCoreConfig validateAndGet(String serviceName, String configuration)
        throws InvalidConfigurationException {
        return sharedConfigValidator.validate(serviceName, configuration, schema);
    }

    /**
     * Adds the validator's name-uniqueness step before the same schema validation used for
     * updates.
     */
    @Override
    public SharedCoreConfig validateForAddAndGet(String serviceName, String configuration)
        throws InvalidConfigurationException {
        return sharedConfigValidator.validateForAdd(serviceName, configuration, schema);
    }
}
