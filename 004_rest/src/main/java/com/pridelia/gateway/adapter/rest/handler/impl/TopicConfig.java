package com.pridelia.gateway.adapter.rest.handler.impl;

import com.pridelia.gateway.framework.TopicType;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

/**
 * The configuration of the Diffusion topic a service publishes the REST API responses to.
 */
public final class TopicConfig {

    /**
     * Jackson fills both fields from the JSON keys "path" and "topicType"; nothing else sets them.
     */
    @JsonProperty("path")
    @JsonPropertyDescription("The path of the Diffusion topic the REST API responses are published to")
    private String path;

    @JsonProperty("topicType")
    @JsonPropertyDescription("The type of the Diffusion topic. One of: JSON, STRING, INT64, DOUBLE, BINARY. If unset, JSON is used")
    private TopicType topicType;

    /**
     * @return the topic path
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the topic type, or null if unset
     */
    public TopicType getTopicType() {
        // When null, the mapper falls back to the shared configuration's type, and then to the
        // framework default.
        return topicType;
    }
}
