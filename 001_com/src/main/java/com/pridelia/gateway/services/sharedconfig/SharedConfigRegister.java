/*
 * Keeps the in-memory set of shared config services keyed by service name, and mirrors each one
 * into the ConfigRegister so the stored configuration and the map stay in step. register writes
 * the configuration first, then builds a SharedConfigService around a SharedConfigDetail and
 * stores it. remove undoes this in reverse and also drops any secrets stored under that name.
 * Lookups, listings and the count all read the same concurrent map, while status queries always
 * return empty lists.
 */
package com.pridelia.gateway.services.sharedconfig;

import com.pridelia.gateway.SharedConfigImpl;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.pridelia.gateway.services.FrameworkService;
import com.pridelia.gateway.services.FrameworkServiceRegister;
import com.pridelia.gateway.services.GatewayServiceException;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link FrameworkServiceRegister} for shared configs.
 */
@ThreadSafe
public final class SharedConfigRegister implements FrameworkServiceRegister<SharedCoreConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(SharedConfigRegister.class);
    /**
     * Keyed by service name. Registering a name that is already present replaces the earlier
     * service in the map.
     */
    private final Map<String, SharedConfigService> serviceNameToServiceMap = new ConcurrentHashMap<>();

    private final ConfigRegister configRegister;
    private final ConfigSecretsRegister configSecretsRegister;

    /**
     * Constructor.
     *
     * @param configRegister Register of the configuration.
     * @param configSecretsRegister Register of configuration secrets.
     */
    public SharedConfigRegister(ConfigRegister configRegister,
                                ConfigSecretsRegister configSecretsRegister) {
        this.configRegister = configRegister;
        this.configSecretsRegister = configSecretsRegister;
    }

    /**
     * Each call draws a fresh random UUID. Re-registering the same name, as an update does after
     * removing it, therefore yields a service with a new ID.
     */
    @Override
    public SharedConfigService register(String serviceName,
                              String description,
                              String sharedConfigTypeName,
                              SharedCoreConfig coreSharedConfig,
                              Gateway.RequestStream requestStream) {
        // The config register gets the configuration before the service object exists, so
        // getRawCoreConfiguration can read it back as soon as this method returns.
        configRegister.addSharedConfig(SharedConfiguration.builder()
            .name(serviceName)
            .serviceTypeName(sharedConfigTypeName)
            .description(description)
            .config(coreSharedConfig)
            .build());

        SharedConfigService sharedConfigService =
            new SharedConfigService(
                new SharedConfigDetail(
                    new SharedConfigImpl(
                        serviceName,
                        UUID.randomUUID(),
                        sharedConfigTypeName,
                        coreSharedConfig.getApplicationConfig()),
                    requestStream,
                    description),
                coreSharedConfig, configRegister);

        serviceNameToServiceMap.put(serviceName, sharedConfigService);
        return sharedConfigService;
    }

    /**
     * An unknown name throws GatewayServiceException at once instead of returning a failed future.
     * Otherwise all work runs synchronously and an already-completed future is returned.
     */
    @Override
    public CompletableFuture<?> remove(String serviceName) {
        final SharedConfigService sharedConfigService = serviceNameToServiceMap.get(serviceName);
        LOG.debug("Removing {}", sharedConfigService);

        if (sharedConfigService == null) {
            throw new GatewayServiceException("SharedConfig details for " + serviceName + " not found");
        }

        // Rebuilds the same SharedConfiguration that register added, using the stored service's
        // type, description and core config, so the config register is given the same values that
        // register added for this name.
        configRegister.removeSharedConfig(SharedConfiguration.builder()
            .name(serviceName)
            .serviceTypeName(sharedConfigService.getType())
            .description(sharedConfigService.getDescription())
            .config(sharedConfigService.getCoreSharedConfig())
            .build(), true);

        serviceNameToServiceMap.remove(serviceName);
        // Secrets for this name are dropped as well, so a later registration under the same name
        // starts without them.
        configSecretsRegister.remove(serviceName);
        LOG.info("Removed {}", sharedConfigService);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public SharedConfigService getFrameworkService(String serviceName) {
        return serviceNameToServiceMap.get(serviceName);
    }

    /**
     * Shared configs report no status items, per service or overall.
     */
    @Override
    public List<Gateway.StatusItem> getStatuses(String serviceName) {
        return Collections.emptyList();
    }

    /**
     * Builds a new list from the map's current values. Services added or removed during the
     * iteration may or may not appear, as is usual for a ConcurrentHashMap view.
     */
    @Override
    public List<Gateway.Service> getAll() {
        return serviceNameToServiceMap.values().stream()
            .map(FrameworkService::getService)
            .collect(Collectors.toList());
    }

    @Override
    public List<Gateway.StatusItem> getStatuses() {
        return Collections.emptyList();
    }

    /**
     * Package-private count of the shared configs currently held in the map.
     */
    int getServiceCount() {
        return serviceNameToServiceMap.size();
    }
}
