package com.pridelia.gateway.adapter.rest.application.impl;

import com.pridelia.gateway.adapter.rest.handler.impl.TopicConfig;
import com.pridelia.gateway.adapter.rest.invoker.impl.RestApiConfig;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import javax.validation.constraints.Min;

/**
 * The base configuration class at the root of the JSON configuration.
 *
 */
public class ApplicationConfig {

    /**
     * The JSON key "restApi" is bound to this field, so renaming the field alone does not change
     * the configuration format.
     */
    @JsonProperty(value = "restApi")
    @JsonPropertyDescription ("REST API configuration")
    private RestApiConfig restApiConfig;

    @JsonProperty(value = "topic")
    @JsonPropertyDescription ("Diffusion Topic configuration")
    private TopicConfig topicConfig;

    /**
     * This has no JSON property name, so Jackson binds it by its field name. When the value is
     * present it must be at least 1; when it is absent the field stays null.
     */
    @JsonPropertyDescription ("An integer value indicating the minutes to wait before making another call to the REST API after receiving a `429` HTTP status, which indicates too many requests. Setting this configuration will resume the service after this interval, which would have been paused after receiving the `429` HTTP status code.")
    @Min (value = 1)
    private Integer retryIntervalInMinutes;

    /**
     * Retrieve the REST API config.
     *
     * @return A {@link RestApiConfig}.
     */
    public RestApiConfig getRestApiConfig() {
        return restApiConfig;
    }

    /**
     * Retrieve the topic config.
     *
     * @return A {@link TopicConfig}.
     */
    public TopicConfig getTopicConfig() {
        return topicConfig;
    }

    /**
     * Retrieve the minutes to wait before reactivating the service.
     *
     * @return The retry interval in minutes.
     */
    public Integer getRetryIntervalInMinutes() {
        return retryIntervalInMinutes;
    }

}
