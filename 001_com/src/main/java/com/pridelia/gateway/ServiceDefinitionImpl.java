package com.pridelia.gateway;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ServiceDefinition}.
 */
@Immutable
public final class ServiceDefinitionImpl implements ServiceDefinition {

    private final String serviceName;
    private final UUID id;
    private final ServiceType serviceType;
    private final SharedConfig sharedConfig;
    private final Map<String, Object> parameters;

    /**
     * @param serviceName the service name
     * @param id the service id
     * @param serviceType the service type
     * @param sharedConfig the sharedConfig the service uses, or null
     * @param parameters the application configuration of the service, may be null
     */
    public ServiceDefinitionImpl(
        String serviceName,
        UUID id,
        ServiceType serviceType,
        SharedConfig sharedConfig,
        Map<String, Object> parameters) {
        this.serviceName = serviceName;
        this.id = id;
        this.serviceType = serviceType;
        this.sharedConfig = sharedConfig;
        // The map is copied before it is wrapped, so later changes to the caller's map never show
        // here. Null becomes an empty map, so getParameters never returns null.
        this.parameters = parameters == null
            ? Collections.emptyMap()
            : Collections.unmodifiableMap(new HashMap<>(parameters));
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public ServiceType getServiceType() {
        return serviceType;
    }

    @Override
    public SharedConfig getSharedConfig() {
        return sharedConfig;
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // The service type must not be null here or toString throws. A missing shared config
        // prints as null.
        return "ServiceDefinition [Name=" + serviceName + ", Id=" + id + ", Type=" + serviceType.getName()
            + ", SharedConfig=" + (sharedConfig == null ? null : sharedConfig.getName()) + "]";
    }
}
