/*
 * Validates a sink service configuration using only the base validator's checks, adding no
 * sink-specific rules, and returns the error map keyed by field name.
 */
package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.model.ServiceConfigurationValidator;
import com.pridelia.gateway.adapter.kafka.model.SinkServiceConfiguration;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Validates a configuration object for type {@link SinkServiceConfiguration}
 */
@ThreadSafe
public final class SinkServiceConfigValidator extends ServiceConfigurationValidator<SinkServiceConfiguration> {

    public SinkServiceConfigValidator(final ObjectMapper objectMapper,
                                      final Class<SinkServiceConfiguration> clazz) {
        super(objectMapper, clazz);
    }

    @Override
    public Map<String, String> validate(final SinkServiceConfiguration sinkServiceConfiguration)
        throws InvalidConfigurationException {
        // Copying into a new HashMap gives the caller a mutable map of its own rather than the map
        // the base class returned.
        return new HashMap<>(super.validate(sinkServiceConfiguration));
    }
}
