package com.pridelia.gateway;

import com.pridelia.gateway.framework.SharedConfigType;

import java.util.Map;
import java.util.function.BiFunction;

/**
 * A {@link SharedConfigType} with the function that upgrades its configurations.
 */
public interface InternalSharedConfigType extends SharedConfigType {

    /**
     * @return the function taking the configuration version and the application configuration of
     *         a sharedConfig and returning the upgraded configuration
     */
    BiFunction<Integer, Map<String, Object>, Map<String, Object>> getConfigUpgradeFunction();
}
