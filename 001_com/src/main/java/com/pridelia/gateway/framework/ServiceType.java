package com.pridelia.gateway.framework;

/**
 * A type of service that an application supports, as declared in its
 * {@link GatewayApplication.ApplicationDetails}.
 */
public interface ServiceType {

    /**
     * Returns the name of the service type, unique within the application.
     *
     * @return the name
     */
    String getName();

    /**
     * Returns the mode of services of this type.
     *
     * @return the service mode
     */
    ServiceMode getMode();

    /**
     * Returns a description of the service type.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Returns the JSON schema of the application configuration of services of this type.
     *
     * @return the JSON schema text
     */
    String getSchema();
}
