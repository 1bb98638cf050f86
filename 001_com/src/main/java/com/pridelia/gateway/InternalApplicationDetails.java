package com.pridelia.gateway;

import com.pridelia.gateway.framework.GatewayApplication;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * The application details the framework builds, with the function that upgrades the global
 * application configuration.
 */
public interface InternalApplicationDetails extends GatewayApplication.ApplicationDetails {

    /**
     * @return the function taking the configuration version and the global application
     *         configuration and returning the upgraded configuration
     */
    BiFunction<Integer, Map<String, Object>, Map<String, Object>> getGlobalConfigUpgradeFunction();
}
