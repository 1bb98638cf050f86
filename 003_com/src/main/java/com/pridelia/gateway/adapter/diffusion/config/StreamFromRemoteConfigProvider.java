/*
 * Validates a deserialized StreamFromRemoteConfig by collecting each problem into a map from
 * property name to message. The mapping function must be non-blank. The topic selector must be
 * present and must parse, but only when no on-demand publication is configured. The map stays
 * empty when every check passes.
 */
package com.pridelia.gateway.adapter.diffusion.config;

import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.client.Diffusion;

import java.util.HashMap;
import java.util.Map;

/**
 * An implementation of {@link ServiceConfigurationProvider} which provides a {@link StreamFromRemoteConfig}.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class StreamFromRemoteConfigProvider extends RemoteServerBoundConfigProvider<StreamFromRemoteConfig> {

    /**
     * Constructor.
     *
     * @param objectMapper The configured {@link ObjectMapper}
     */
    public StreamFromRemoteConfigProvider(ObjectMapper objectMapper) {
        super(objectMapper, StreamFromRemoteConfig.class);
    }

    @Override
    protected Map<String, String> validate(StreamFromRemoteConfig serviceConfiguration) {
        Map<String, String> errors = new HashMap<>();
        if (Util.isBlank(serviceConfiguration.getTopicMappingFunction())) {
            errors.put("topicMappingFunction", "Null or empty value");
        }

        OnDemandPublicationConfig onDemandPublicationConfig = serviceConfiguration.getOnDemandPublication();
        // The topic selector is checked only when on-demand publication is absent; with on-demand
        // publication configured, a null or malformed selector produces no error.
        if (onDemandPublicationConfig == null) {

            String diffusionTopicSelector = serviceConfiguration.getDiffusionTopicSelector();
            if (diffusionTopicSelector == null) {
                errors.put(StreamFromRemoteConfig.DIFFUSION_TOPIC_SELECTOR_PROPERTY, "Null value");
            } else {
                try {
                    // The parsed selector is discarded. Parsing only makes a syntax error surface
                    // here as IllegalArgumentException, and its message is appended to the error
                    // text.
                    Diffusion.topicSelectors().parse(diffusionTopicSelector);
                } catch (IllegalArgumentException ex) {
                    errors.put(StreamFromRemoteConfig.DIFFUSION_TOPIC_SELECTOR_PROPERTY,
                        "Invalid topic selector: " + ex.getMessage());
                }
            }
        }
        return errors;
    }
}
