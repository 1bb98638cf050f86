package com.pridelia.gateway;

import com.pridelia.gateway.framework.ServiceType;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * A {@link ServiceType} with the function that upgrades its configurations.
 */
public interface InternalServiceType extends ServiceType {

    /**
     * @return the function taking the configuration version and the application configuration of
     *         a service and returning the upgraded configuration
     */
    BiFunction<Integer, Map<String, Object>, Map<String, Object>> getConfigUpgradeFunction();
}
