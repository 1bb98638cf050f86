package com.pridelia.gateway.services;

import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.operations.OperationsHandler;
import com.pridelia.gateway.operations.OperationsHandlerProvider;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that manages addition, updation and removal of services of a type. This is responsible for the following
 * <ul>
 *     <li>Starting new services and maintaining their status</li>
 *     <li>Applies updation changes to existing services</li>
 *     <li>Configuration validation of adding / updating the service</li>
 * </ul>
 * @param <T> {@link ServiceCoreConfiguration} extending the core configuration for the service
 *
 */
@ThreadSafe
public final class ServiceHandler<T extends ServiceCoreConfiguration> implements FrameworkServiceHandler<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceHandler.class);
    private final String serviceType;
    private final String schema;
    private final ServiceRegister<T> serviceRegister;
    private final ServiceValidator<T> serviceValidator;
    private final Gateway.ConfigurationMode configurationMode;
    private final HiddenFieldHandler hiddenFieldHandler;

    /**
     *
     * @param serviceType name of the service type this handler will be responsible for
     * @param schema JSON schema for this service type
     * @param serviceRegister instance of the service register which this handler will interact with
     * @param serviceValidator instance of validator which this handler will use to validate the service configuration
     * @param configurationMode configuration mode of the gateway
     * @param hiddenFieldHandler handles log redaction of sensitive fields in processing
     */
    public ServiceHandler(
        String serviceType,
        String schema,
        ServiceRegister<T> serviceRegister,
        ServiceValidator<T> serviceValidator,
        Gateway.ConfigurationMode configurationMode,
        HiddenFieldHandler hiddenFieldHandler) {
        this.serviceType = serviceType;
        this.schema = schema;
        this.serviceRegister = serviceRegister;
        this.serviceValidator = serviceValidator;
        this.configurationMode = configurationMode;
        this.hiddenFieldHandler = hiddenFieldHandler;
    }

    /**
     * Order matters here. The service is registered first so that the operations handler and the
     * stream can be bound to the created instance. The stream is built beforehand because the
     * factory needs it.
     */
    @Override
    public FrameworkService add(String serviceName, String description, T sourceServiceConfig) {
        GatewayServiceRequestStream<T> gatewayServiceRequestStream =
            new GatewayServiceRequestStream<>(hiddenFieldHandler, serviceName, serviceType, schema);

        GatewayService<T> gatewayService =
            serviceRegister.register(serviceName, description, serviceType, sourceServiceConfig,
                                     gatewayServiceRequestStream);

        // The service operations handler is attached only in DYNAMIC mode. In other modes the
        // stream has no operations handler set.
        if (Gateway.ConfigurationMode.DYNAMIC.equals(configurationMode)) {
            OperationsHandler operationsHandler =
                OperationsHandlerProvider.createServiceOpHandler(gatewayService);
            gatewayServiceRequestStream.setOperationsHandler(operationsHandler);
        }
        gatewayServiceRequestStream.setGatewayService(gatewayService);
        // The raw configuration passes through the hidden field handler so that sensitive fields
        // are not written to the log.
        LOG.info("Registered {} with configuration {}",
                 gatewayService,
                 hiddenFieldHandler.hideServiceHiddenFields(serviceType, gatewayService.getRawCoreConfiguration()));
        return gatewayService;
    }


    /**
     * The configuration is validated before the existing service is removed, so invalid input
     * throws without disturbing the running service. After validation the update is remove then
     * add. If remove fails, add is skipped and the returned future fails.
     */
    @Override
    public CompletableFuture<FrameworkService> update(
        String serviceName,
        String description,
        String configuration)
        throws InvalidConfigurationException {
        T sourceServiceConfig = validateAndGet(serviceName, configuration);
        // This returns the added service without starting it. Starting is left to the caller.
        return remove(serviceName)
            .thenApply(x -> add(serviceName, description, sourceServiceConfig));
    }

    @Override
    public CompletableFuture<?> remove(String serviceName) {
        return serviceRegister.remove(serviceName);
    }

    @Override
    public T validateAndGet(String serviceName, String configuration) throws InvalidConfigurationException {
        return serviceValidator.validate(serviceName, configuration, schema);
    }

    @Override
    public T validateForAddAndGet(String serviceName, String configuration) throws InvalidConfigurationException {
        return serviceValidator.validateForAdd(serviceName, configuration, schema);
    }

}
