package com.pridelia.gateway.config;

import java.util.Map;

/**
 * Interface specifying properties of service configurations
 */
public interface ServiceCoreConfig {

    /**
     * The application-specific part of a service configuration as a plain key-value map.
     */
    Map<String, Object> getApplicationConfig();
}
