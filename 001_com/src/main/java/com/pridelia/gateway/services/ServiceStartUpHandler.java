/*
 * Declares the single start-up entry point, which takes the whole application configuration and
 * may fail with a JSON processing error or an invalid configuration.
 */
package com.pridelia.gateway.services;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Registers all the configured services to the frameworkServices.
 */
public interface ServiceStartUpHandler {

    void registerServices(ApplicationConfiguration applicationConfiguration)
        throws JsonProcessingException, InvalidConfigurationException;

}
