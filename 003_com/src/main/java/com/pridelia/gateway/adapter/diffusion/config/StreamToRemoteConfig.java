package com.pridelia.gateway.adapter.diffusion.config;

import com.pridelia.gateway.config.model.latest.TopicPropertiesConfig;
import com.pridelia.gateway.framework.UpdateMode;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.validation.constraints.Min;

import net.jcip.annotations.Immutable;

/**
 * Configuration bean for {@link StreamToRemoteAdapter}.
 *
 */
@Immutable
public final class StreamToRemoteConfig extends SharedDiffusionConfig implements RemoteServerBoundConfig {

    /**
     * Default value for {@link #publicationRetries}.
     */
    static final int DEFAULT_PUBLICATION_RETRIES = 5;

    /**
     * Default value for {@link #retryIntervalMs}.
     */
    static final long DEFAULT_PUBLICATION_RETRY_INTERVAL_MS = 5000L;

    @JsonProperty(value = "topicMappingFunction", defaultValue = "<path(0)>")
    @JsonPropertyDescription("A function to map the Diffusion topic path on the local server, from which an update is received, to construct a topic path used to publish updates to the remote server.")
    @SuppressFBWarnings(value = "JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String topicMappingFunction = "<path(0)>";

    @JsonProperty(defaultValue = "5")
    @JsonPropertyDescription("Number of retries that will be used to attempt to publish an update to a Diffusion topic when transient errors occur.")
    @Min(0)
    private final Integer publicationRetries = DEFAULT_PUBLICATION_RETRIES;

    @JsonProperty(defaultValue = "5000")
    @JsonPropertyDescription("Time interval in milliseconds to retry publication attempts if publication fails due to retryable or transient errors.")
    @Min(1)
    private final Long retryIntervalMs = DEFAULT_PUBLICATION_RETRY_INTERVAL_MS;

    @JsonProperty(defaultValue = "STREAMING")
    @JsonPropertyDescription("The update mode to be used when publishing to Diffusion topics on the remote server.")
    private final UpdateMode updateMode = UpdateMode.STREAMING;

    /**
     * Never null by default. A topicType left unset here means the source topic's type is
     * replicated.
     */
    @JsonPropertyDescription("The properties to be used to create the Diffusion topic in the remote Diffusion server. " +
        "If the `topicType` property in the topicProperties is not explicitly set, the source topic type will be replicated.")
    @SuppressFBWarnings(value = "JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private final TopicPropertiesConfig topicProperties = new TopicPropertiesConfig();

    /**
     * Optional; null means no on-demand publication to the remote server.
     */
    @JsonPropertyDescription("Configuration to specify on-demand topic publication to the remote server.")
    @SuppressFBWarnings(value = "JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private OnDemandPublicationConfig onDemandPublication;

    /**
     * Boxed Boolean defaulting to true; unboxing a null from configuration would throw.
     */
    @JsonProperty(defaultValue = "true")
    @JsonPropertyDescription("A boolean value to specify whether to remove the topic created " +
        "in the remote server if the source topic in the local server becomes unavailable.")
    private final Boolean removeStaleTopic = true;

    /**
     * Getter for the topic mapping function.
     *
     * @return The mapping function to be used for topic conversion
     */
    @Override
    public String getTopicMappingFunction() {
        return topicMappingFunction;
    }

    /**
     * Getter for the number of publication retries in case of transient errors.
     *
     * @return Number of publication retries
     */
    public Integer getPublicationRetries() {
        return publicationRetries;
    }

    /**
     * Getter for publication retry interval in milliseconds.
     *
     * @return Time in milliseconds if publication fails. This time interval determines if the publication
     * is retried again based on the value set for publicationRetries.
     */
    public Long getRetryIntervalMs() {
        return retryIntervalMs;
    }

    /**
     * Getter for Diffusion topic properties in the remote server.
     *
     * @return The {@link TopicPropertiesConfig} of the Diffusion topic in the remote server
     */
    public TopicPropertiesConfig getTopicProperties() {
        return topicProperties;
    }

    /**
     * The update mode to be used when streaming/publishing to Diffusion topics.
     *
     * @return The framework {@link UpdateMode}
     */
    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    /**
     * Getter for OnDemand topic mapping.
     *
     * @return The OnDemand Diffusion topic configuration.
     */
    @Override
    public OnDemandPublicationConfig getOnDemandPublication() {
        return onDemandPublication;
    }

    /**
     * The flag to control the removal of target Diffusion topic on the remote server when the local (source) topic
     * is unsubscribed. The default value is TRUE: the corresponding remote topic is removed when the source local
     * topic gets unsubscribed.
     *
     * @return TRUE, if the target topic should be removed on the remote server, FALSE otherwise
     */
    public Boolean getRemoveStaleTopic() {
        return removeStaleTopic;
    }
}
