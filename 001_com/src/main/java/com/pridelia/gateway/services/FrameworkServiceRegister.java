package com.pridelia.gateway.services;

import com.pridelia.gateway.config.ServiceCoreConfig;
import com.pridelia.gateway.status.StatusCollector;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Service register interface.
 */
public interface FrameworkServiceRegister<T extends ServiceCoreConfig> extends StatusCollector {

    /**
     * Registers service.
     *
     * @return {@link FrameworkService}
     */
    FrameworkService register(
        String serviceType,
        String serviceName,
        String serviceDescription,
        T serviceConfig,
        Gateway.RequestStream requestStream);

    /**
     * Removes service
     *
     * @return CF
     */
    CompletableFuture<?> remove(String serviceName);

    /**
     * Returns service or null if not exists.
     *
     * @return Service
     */
    FrameworkService getFrameworkService(String serviceName);

    /**
     * Returns statuses of the service
     *
     * @return List of {@link Gateway.StatusItem}
     */
    List<Gateway.StatusItem> getStatuses(String serviceName);

    /**
     * Returns list of all registered gateway services.
     *
     * @return List of {@link Gateway.Service}
     */
    List<Gateway.Service> getAll();
}
