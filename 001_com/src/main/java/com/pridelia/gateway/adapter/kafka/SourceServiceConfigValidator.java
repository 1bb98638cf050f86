/*
 * Validates a source service configuration. It starts from the base validator's errors and adds an
 * entry keyed by field name when the key type is missing, when the value type is missing, or when
 * no Kafka topics are listed. Every check runs, so the caller gets all errors together rather than
 * just the first.
 */
package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.model.ServiceConfigurationValidator;
import com.pridelia.gateway.adapter.kafka.model.SourceServiceConfiguration;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Validates a configuration object for type {@link SourceServiceConfiguration}
 */
@ThreadSafe
public final class SourceServiceConfigValidator extends ServiceConfigurationValidator<SourceServiceConfiguration> {

    public SourceServiceConfigValidator(final ObjectMapper objectMapper,
                                        final Class<SourceServiceConfiguration> clazz) {
        super(objectMapper, clazz);
    }

    @Override
    public Map<String, String> validate(final SourceServiceConfiguration serviceConfig)
        throws InvalidConfigurationException {
        // Copied into a HashMap so the source-specific checks below can add entries to it.
        final Map<String, String> errors = new HashMap<>(super.validate(serviceConfig));

        if (serviceConfig.getKeyType() == null) {
            errors.put("keyType", "'keyType' is null");
        }
        if (serviceConfig.getValueType() == null) {
            errors.put("valueType", "'valueType' is null");
        }

        List<String> kafkaTopics = serviceConfig.getKafkaTopics();
        // A null topic list and an empty one both produce the same single kafkaTopics error.
        if (kafkaTopics == null || kafkaTopics.isEmpty()) {
            errors.put("kafkaTopics", "At least one Kafka topic/pattern should be specified in configuration");
        }

        return errors;
    }

}
