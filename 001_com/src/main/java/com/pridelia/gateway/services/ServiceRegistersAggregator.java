package com.pridelia.gateway.services;

import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.status.StatusCollector;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregate class which can be used to interact with all the {@link ServiceRegister} in the application
 */
@ThreadSafe
public final class ServiceRegistersAggregator implements StatusCollector {
    private static final Logger LOG = LoggerFactory.getLogger(ServiceRegistersAggregator.class);
    private final List<ServiceRegister<?>> serviceRegisters;
    private final SharedConfigRegister sharedConfigRegister;

    /**
     *
     * @param serviceRegisters list of service registers in the application
     * @param sharedConfigRegister register for the shared configurations of the application
     */
    public ServiceRegistersAggregator(
        List<ServiceRegister<?>> serviceRegisters,
        SharedConfigRegister sharedConfigRegister) {
        // The list is kept as passed, not copied. Its contents are iterated on every call without
        // locking.
        this.serviceRegisters = serviceRegisters;
        this.sharedConfigRegister = sharedConfigRegister;
    }

    /**
     * Fetches the status of all the registered services with the application
     * @return list of status items of all the services registered with the application
     */
    @Override
    public List<Gateway.StatusItem> getStatuses() {
        List<Gateway.StatusItem> statusItems = new ArrayList<>();
        serviceRegisters.forEach(serviceRegister ->
            statusItems.addAll(serviceRegister.getStatuses())
        );
        return statusItems;
    }

    /**
     * Requests resuming for all the registered services across the registers
     * @param resumeReason reason for resume passed from {@link com.pridelia.gateway.framework.ServiceHandler}
     * @return completable future which completes when all registered services have resumed
     */
    public CompletableFuture<?> resumeServices(
        com.pridelia.gateway.framework.ServiceHandler.ResumeReason resumeReason) {
        LOG.debug("Resuming any registered services");
        // allOf completes exceptionally if any register's future fails, but only after all of them
        // complete. An empty list completes immediately.
        return CompletableFuture.allOf(
            serviceRegisters.stream()
                .map(serviceRegister -> serviceRegister.resume(resumeReason))
                .toArray(CompletableFuture[]::new));
    }

    /**
     * Requests pausing for all the registered services across the registers
     * @param pauseReason reason for pause passed from {@link com.pridelia.gateway.framework.ServiceHandler}
     * @return completable future which completes when all registered services have paused
     */
    public CompletableFuture<?> pauseServices(
        com.pridelia.gateway.framework.ServiceHandler.PauseReason pauseReason) {
        return CompletableFuture.allOf(
            serviceRegisters.stream()
                .map(serviceRegister -> serviceRegister.pause(pauseReason))
                .toArray(CompletableFuture[]::new));
    }

    /**
     * Fetches the list of all the registered services with the application
     * @return list of all the registered services
     */
    public List<Gateway.Service> getAllServices() {
        // Shared configs are listed first, followed by each register's services in list order.
        List<Gateway.Service> services = new ArrayList<>(sharedConfigRegister.getAll());
        serviceRegisters.forEach(serviceRegister ->
            services.addAll(serviceRegister.getAll())
        );
        return services;
    }

    /**
     * Restarts all the services registered with the application which are relying on the shared configuration
     * @param sharedConfigName shared configuration of the service
     * @return completable future which completes when all the services relying on the shared configuration
     * have restarted
     */
    public CompletableFuture<?> restartServices(String sharedConfigName) {
        // Each register restarts its own matching services concurrently. Registers with no matches
        // contribute an already-completed future.
        return CompletableFuture.allOf(
            serviceRegisters.stream()
                .map(serviceRegister -> serviceRegister.restartServices(sharedConfigName))
                .toArray(CompletableFuture[]::new));
    }


    /**
     * Checks across the application whether any services are associated with the passed shared configuration name
     * @param sharedConfigName name of the shared config
     * @return true if the service is associated with the shared configuration, false otherwise
     */
    public boolean checkAnyServiceAssociatedWithSharedConfig(String sharedConfigName) {
        // This stops at the first register that reports a match.
        for (ServiceRegister<?> serviceRegister : serviceRegisters) {
            if (serviceRegister.hasServiceAssociatedWithSharedConfig(sharedConfigName)) {
                return true;
            }
        }
        return false;
    }
}
