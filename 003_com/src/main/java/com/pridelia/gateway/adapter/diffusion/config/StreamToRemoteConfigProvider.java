/*
 * Validates a deserialized StreamToRemoteConfig, returning a map from property name to error
 * message that holds at most one entry, made only when the topic mapping function is blank.
 */
package com.pridelia.gateway.adapter.diffusion.config;

import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link ServiceConfigurationProvider} which provides a {@link StreamToRemoteConfig}.
 */
@Immutable
public final class StreamToRemoteConfigProvider extends RemoteServerBoundConfigProvider<StreamToRemoteConfig> {

    /**
     * Constructor.
     *
     * @param objectMapper The configured object mapper.
     */
    public StreamToRemoteConfigProvider(ObjectMapper objectMapper) {
        super(objectMapper, StreamToRemoteConfig.class);
    }

    @Override
    protected Map<String, String> validate(StreamToRemoteConfig streamToRemoteConfig) {
        Map<String, String> errors = new HashMap<>();
        // No other property is examined, so retry counts, intervals, topic properties and
        // on-demand settings pass this method unchecked.
        if (Util.isBlank(streamToRemoteConfig.getTopicMappingFunction())) {
            errors.put("topicMappingFunction", "Null or empty value");
        }

        return errors;
    }
}
