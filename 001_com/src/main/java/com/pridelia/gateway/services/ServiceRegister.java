package com.pridelia.gateway.services;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.framework.ServiceType;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for managing registration of services with the application. This interacts with
 * {@link ConfigRegister} to register fields of the service configuration in the application's configuration.
 * It also interacts with {@link ConfigSecretsRegister} to register the secrets of the service.
 *
 * @param <T> extends {@link ServiceCoreConfiguration} core configuration for the service
 */
@ThreadSafe
public abstract class ServiceRegister<T extends ServiceCoreConfiguration> implements FrameworkServiceRegister<T> {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceRegister.class);
    /**
     * This map is concurrent because services are added and removed from async callbacks. The type
     * map below is a plain HashMap, so all service types must be registered before concurrent use.
     */
    private final Map<String, GatewayService<T>> serviceNameToServiceMap = new ConcurrentHashMap<>();
    private final ServiceFactory<T> serviceFactory;
    private final ConfigRegister configRegister;
    private final ConfigSecretsRegister configSecretsRegister;
    private final Map<String, ServiceType> serviceTypeNameToServiceTypeMap = new HashMap<>();

    /**
     * @param serviceFactory instance of a class to instantiates services registered with the framework
     * @param configRegister register which saves services configuration in the application configuration
     * @param configSecretsRegister register which saves secrets of the service to the application
     */
    public ServiceRegister(
        ServiceFactory<T> serviceFactory,
        ConfigRegister configRegister,
        ConfigSecretsRegister configSecretsRegister) {
        this.serviceFactory = serviceFactory;
        this.configRegister = configRegister;
        this.configSecretsRegister = configSecretsRegister;
    }

    @Override
    public final GatewayService<T> register(
        String serviceName,
        String description,
        String serviceTypeName,
        T serviceConfig,
        Gateway.RequestStream requestStream) {
        ServiceType serviceType = serviceTypeNameToServiceTypeMap.get(serviceTypeName);

        if (serviceType == null) {
            // The message concatenates with no space after "name".
            throw new IllegalStateException("ServiceType with name" + serviceTypeName + " is not registered in " +
                                                "application");
        }

        // The config is recorded before the factory runs. If create throws, the config entry stays
        // added and the map is left unchanged.
        configRegister.addService(createServiceConfig(serviceName, description, serviceTypeName, serviceConfig));
        final GatewayService<T> gatewayService =
            serviceFactory.create(serviceName, description, serviceConfig, serviceType, requestStream);
        // put replaces any existing entry with the same name without shutting it down. Callers
        // replace a service by going through remove first.
        serviceNameToServiceMap.put(serviceName, gatewayService);
        return gatewayService;
    }

    /**
     * Creates {@link ServiceConfiguration} out of the core configuration of the service
     * @param serviceName name of the service
     * @param description description of the service
     * @param serviceTypeName name of the service's type
     * @param serviceConfig core configuration of the service
     * @return constructed instance of {@link ServiceConfiguration} out of the parameters passed
     */
    public abstract ServiceConfiguration createServiceConfig(
        String serviceName,
        String description,
        String serviceTypeName,
        T serviceConfig);


    @Override
    public final CompletableFuture<?> remove(String serviceName) {
        final GatewayService<T> gatewayService = serviceNameToServiceMap.get(serviceName);
        // The lookup result is logged before the null check, so a missing service logs "Removing
        // null".
        LOG.debug("Removing {}", gatewayService);
        if (gatewayService == null) {
            throw new GatewayServiceException("Service details for " + serviceName + " not found");
        } else {
            // A failed shutdown is swallowed so cleanup still runs. The returned future fails only
            // if the cleanup itself throws.
            return gatewayService.shutdown()
                .exceptionally(ex -> {
                    // A failure in shutting down the service should not stop it being removed
                    LOG.error("Error occurred when trying to shutdown the service {}", gatewayService, ex);
                    return null;
                })
                .thenRun(() -> {
                    configRegister.removeService(createServiceConfig(serviceName,
                                                                     gatewayService.getDescription(),
                                                                     gatewayService.getType(),
                                                                     gatewayService.getServiceCoreConfig()),
                                                                     true);
                    // The map entry is removed only after shutdown has finished, so the service
                    // stays visible through getFrameworkService while it shuts down.
                    serviceNameToServiceMap.remove(serviceName);
                    configSecretsRegister.remove(serviceName);
                    LOG.info("Removed {}", gatewayService);
                });
        }
    }

    @Override
    public final GatewayService<T> getFrameworkService(String serviceName) {
        return serviceNameToServiceMap.get(serviceName);
    }

    @Override
    public final List<Gateway.StatusItem> getStatuses(String serviceName) {
        GatewayService<T> gatewayService = serviceNameToServiceMap.get(serviceName);
        if (gatewayService == null) {
            throw new GatewayServiceException("Service details for " + serviceName + " not found");
        }
        return gatewayService.getStatuses();
    }

    @Override
    public final List<Gateway.Service> getAll() {
        return serviceNameToServiceMap.values().stream()
            .map(FrameworkService::getService)
            .collect(Collectors.toList());
    }

    @Override
    public final List<Gateway.StatusItem> getStatuses() {
        List<Gateway.StatusItem> statusItems = new ArrayList<>();
        // These values are a weakly consistent view. Services added or removed during iteration
        // may or may not appear.
        serviceNameToServiceMap.values()
            .forEach(gatewayService -> statusItems.addAll(gatewayService.getStatuses()));
        return statusItems;
    }

    /**
     * Requests pausing for all the registered services
     * @param pauseReason reason for pause passed from {@link com.pridelia.gateway.framework.ServiceHandler}
     * @return completable future which completes when all registered services have paused
     */
    public final CompletableFuture<?> pause(com.pridelia.gateway.framework.ServiceHandler.PauseReason pauseReason) {
        return CompletableFuture.allOf(
            serviceNameToServiceMap.values().stream()
                .map(gatewayService -> gatewayService.pause(pauseReason))
                .toArray(CompletableFuture[]::new));
    }

    /**
     * Requests resuming for all the registered services
     * @param resumeReason reason for resume passed from {@link com.pridelia.gateway.framework.ServiceHandler}
     * @return completable future which completes when all registered services have resumed
     */
    public final CompletableFuture<?> resume(
        com.pridelia.gateway.framework.ServiceHandler.ResumeReason resumeReason) {
        return CompletableFuture.allOf(
            serviceNameToServiceMap.values().stream()
                .map(gatewayService -> gatewayService.resume(resumeReason))
                .toArray(CompletableFuture[]::new));
    }

    /**
     * Requests all the services to stop their processing and to shutdown
     * @return completable future which completes when all the services have shutdown
     */
    public final CompletableFuture<?> shutdown() {
        final List<CompletableFuture<?>> shutdownCfs = new ArrayList<>();
        serviceNameToServiceMap.values().forEach(gatewayService ->
            shutdownCfs.add(gatewayService.shutdown())
        );
        // Shutdown does not clear the map. Services stay registered after their futures complete.
        return CompletableFuture.allOf(shutdownCfs.toArray(new CompletableFuture[0]));
    }

    /**
     * Checks whether there are any services associated with the passed shared configuration name
     * @param sharedConfigName name of the shared config
     * @return true if the service is associated with the shared configuration, false otherwise
     */
    public final boolean hasServiceAssociatedWithSharedConfig(String sharedConfigName) {
        return serviceNameToServiceMap.values()
            .stream()
            .anyMatch(gatewayService ->
                          sharedConfigName.equals(gatewayService.getServiceCoreConfig().getSharedConfigName())
            );
    }

    /**
     * Restarts all the services which are relying on the shared configuration
     * @param sharedConfigName shared configuration of the service
     * @return completable future which completes when all the services relying on the shared configuration
     * have restarted
     */
    public final CompletableFuture<?> restartServices(String sharedConfigName) {
        return CompletableFuture.allOf(serviceNameToServiceMap.values()
                                           .stream()
                                           .filter(gatewayService -> sharedConfigName.equals(
                                           gatewayService.getServiceCoreConfig().getSharedConfigName()))
                                           .map(this::restart)
                                           .toArray(CompletableFuture[]::new));
    }

    /**
     * The config, name and other details are captured before remove, because after removal the
     * service object is no longer in the map. The old request stream is reused for the new
     * instance, and is bound to it.
     */
    @SuppressWarnings("unchecked")
    private CompletableFuture<?> restart(GatewayService<T> gatewayService) {
        LOG.info("Resetting {}.", gatewayService);
        T serviceConfig = gatewayService.getServiceCoreConfig();
        String serviceName = gatewayService.getName();
        // Restart is remove, then register, then start. A failure at any step is logged and
        // propagated, and if remove fails, register is not attempted.
        return remove(serviceName)
            .thenApply(x -> register(serviceName,
                                     gatewayService.getDescription(),
                                     gatewayService.getType(),
                                     serviceConfig,
                                     gatewayService.getRequestStream()))
            .thenApply(restarted -> {
                if (restarted.getRequestStream() instanceof GatewayServiceRequestStream) {
                    ((GatewayServiceRequestStream<T>) restarted.getRequestStream()).rebind(restarted);
                }
                return restarted;
            })
            .thenCompose(Framework::start)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.warn("Failed to restart the service {}", gatewayService);
                }
            });
    }

    /**
     * Registers the given service type name with the register
     * @param serviceTypeName name of the service type
     * @param serviceType instance of the service type
     */
    public final void registerServiceType(String serviceTypeName, ServiceType serviceType) {
        serviceTypeNameToServiceTypeMap.put(serviceTypeName, serviceType);
    }

    /**
     * @return total number of services registered with the register
     */
    public int getServiceCount() {
        return serviceNameToServiceMap.size();
    }
}
