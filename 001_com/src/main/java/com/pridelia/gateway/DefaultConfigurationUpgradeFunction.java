/*
 * Serves as the default configuration upgrade function: one shared, stateless instance whose apply
 * ignores the version and returns the configuration it was given.
 */
package com.pridelia.gateway;

import java.util.Map;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * {@link BiFunction} to support lambda syntax when setting default
 * configuration upgrade function.
 *
 */
@Immutable
public final class DefaultConfigurationUpgradeFunction implements
        BiFunction<Integer, Map<String, Object>, Map<String, Object>> {
    /** Instance. */
    public static final DefaultConfigurationUpgradeFunction INSTANCE = new DefaultConfigurationUpgradeFunction();

    /**
     * Singleton
     */
    private DefaultConfigurationUpgradeFunction() {
    }

    /**
     * Returns the very same map object, not a copy, so any version, even null, leaves the
     * configuration as it was.
     */
    @Override
    public Map<String, Object> apply(Integer configVersion,
                                     Map<String, Object> extendedConfiguration) {
        return extendedConfiguration;
    }
}
