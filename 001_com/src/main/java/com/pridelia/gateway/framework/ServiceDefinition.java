package com.pridelia.gateway.framework;

import java.util.Map;
import java.util.UUID;

/**
 * The definition of a service that the framework asks an application to handle.
 */
public interface ServiceDefinition {

    /**
     * Returns the name of the service.
     *
     * @return the service name
     */
    String getServiceName();

    /**
     * Returns the identifier of the service.
     *
     * @return the identifier
     */
    UUID getId();

    /**
     * Returns the type of the service.
     *
     * @return the service type
     */
    ServiceType getServiceType();

    /**
     * Returns the shared configuration the service refers to.
     *
     * @return the shared configuration, or null if the service refers to none
     */
    SharedConfig getSharedConfig();

    /**
     * Returns the application-specific parameters of the service.
     *
     * @return the parameters
     */
    Map<String, Object> getParameters();
}
