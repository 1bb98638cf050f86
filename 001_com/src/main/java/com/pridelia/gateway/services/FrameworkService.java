package com.pridelia.gateway.services;

import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.UUID;

/**
 * Gateway framework service API.
 */
public interface FrameworkService extends Framework {

    /**
     * Returns the name of the service.
     *
     * @return String
     */
    String getName();

    /**
     * Returns the service description.
     *
     * @return String
     */
    String getDescription();

    /**
     * Returns the type of the service.
     *
     * @return String
     */
    String getType();

    /**
     * Returns the ID of the service.
     *
     * @return UUID
     */
    UUID getId();


    /**
     * Returns raw core configuration of the service.
     *
     * @return String
     */
    String getRawCoreConfiguration();

    /**
     * Returns gateway service.
     *
     * @return {@link Gateway.Service}
     */
    default Gateway.Service getService() {
        // Built fresh on every call from the current name, type, description and raw config, so
        // later config changes show up in the returned service.
        return DiffusionGateway.newService(
            getType(),
            getName(),
            getDescription(),
            getRawCoreConfiguration(),
            getRequestStream());
    }

    /**
     * Returns request stream for the service.
     *
     * @return {@link Gateway.RequestStream}
     */
    Gateway.RequestStream getRequestStream();
}
