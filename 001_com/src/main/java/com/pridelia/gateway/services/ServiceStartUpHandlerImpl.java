package com.pridelia.gateway.services;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.config.model.latest.ApplicationServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers all the configured services to the frameworkServices by invoking service.start() method.
 * <p>
 * Note that there is no need for shared-config service to invoke its start() method, as they are not started. But the
 * registration of shared-config service to its respective register in the ServiceStartUpHandlerImpl#registerServices
 * method is handled by the {@code addService} method of {@code SharedConfigServiceRequestHandler} itself. So
 * registration of shared-config services to shared-config register is taken care of.
 */
@NotThreadSafe
public final class ServiceStartUpHandlerImpl implements ServiceStartUpHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceStartUpHandlerImpl.class);

    private final ObjectMapper secretResolvingObjectMapper;

    private final ServiceTypeRegister serviceTypeRegister;

    public ServiceStartUpHandlerImpl(
        final ObjectMapper secretResolvingObjectMapper,
        final ServiceTypeRegister serviceTypeRegister) {

        this.secretResolvingObjectMapper = secretResolvingObjectMapper;
        this.serviceTypeRegister = serviceTypeRegister;
    }

    @Override
    public void registerServices(
        final ApplicationConfiguration applicationConfiguration) throws InvalidConfigurationException {

        if (isNull(applicationConfiguration)) {
            return;
        }

        final Set<SharedConfiguration> sharedConfigurations = applicationConfiguration.getSharedConfigs();
        // Shared configs are registered before services, so services that refer to them can
        // resolve them when they are added.
        if (nonNull(sharedConfigurations)) {
            registerServices(sharedConfigurations);
        }

        final Set<ServiceConfiguration> services = applicationConfiguration.getServices();
        // Having no services is not an error, only a warning, and shared configs will already have
        // been registered.
        if (isNull(services) || services.isEmpty()) {
            LOG.warn(
                "No service instances configured yet. Add a service/services in configuration file or via Diffusion management console to get started.");
        }
        else {
            registerServices(services);
        }
    }

    private void registerServices(
        final Collection<? extends ApplicationServiceConfiguration> serviceConfigurations) throws InvalidConfigurationException {
        // A copy: adding a service replaces its entry in the configuration being iterated.
        for (final ApplicationServiceConfiguration applicationServiceConfig : List.copyOf(serviceConfigurations)) {
            final String serviceTypeName = applicationServiceConfig.getServiceTypeName();
            final ServiceRequestHandler serviceRequestHandler = serviceTypeRegister.get(serviceTypeName);
            if (isNull(serviceRequestHandler)) {
                // An unknown type name aborts the whole startup, while failures adding a known
                // type are only logged.
                throw new ApplicationConfigurationException(
                    applicationServiceConfig.getName() + " of type " + serviceTypeName +
                    " is not supported by application");
            }
            // The configuration is serialized through the secret-resolving mapper, so the "config"
            // subtree passed on already has its secrets resolved.
            final JsonNode jsonNode = secretResolvingObjectMapper.valueToTree(applicationServiceConfig);

            final String serviceName = applicationServiceConfig.getName();
            try {
                final FrameworkService frameworkService = serviceRequestHandler.addService(
                    serviceName,
                    applicationServiceConfig.getDescription(),
                    jsonNode.get("config").toString()
                );
                // Each service is started as soon as it is added, so the services before a failing
                // one are already running.
                frameworkService.start();
            }
            catch (GatewayServiceException | IllegalArgumentException | IllegalStateException ex) {
                // One service failing to add or start is logged and skipped, and the remaining
                // services are still registered.
                LOG.error("Failed to add service: {}", serviceName, ex);
            }
        }
    }
}
