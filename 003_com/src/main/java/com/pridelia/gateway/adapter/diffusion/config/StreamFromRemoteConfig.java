package com.pridelia.gateway.adapter.diffusion.config;

import com.pridelia.gateway.framework.UpdateMode;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.jcip.annotations.Immutable;

/**
 * A {@link SharedDiffusionConfig} that describes the remote subscription to use
 * for a {@link DiffusionAdapter}.
 *
 */
@Immutable
public final class StreamFromRemoteConfig extends SharedDiffusionConfig implements RemoteServerBoundConfig {

    /**
     * Names the topic selector property; the provider uses the same constant as the error key, so
     * a renamed property and its validation errors stay in step.
     */
    static final String DIFFUSION_TOPIC_SELECTOR_PROPERTY = "diffusionTopicSelector";

    /**
     * The selector is only checked when onDemandPublication is absent, so it may be null if
     * on-demand publication is configured.
     */
    @JsonProperty(namespace = DIFFUSION_TOPIC_SELECTOR_PROPERTY)
    @JsonPropertyDescription("The Diffusion topic selector to subscribe to on the remote server.")
    @SuppressFBWarnings(value = "JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String diffusionTopicSelector;

    /**
     * Defaults to "<path(0)>"; a blank value is rejected by the provider's validation.
     */
    @JsonProperty(value = "topicMappingFunction", defaultValue = "<path(0)>")
    @JsonPropertyDescription("A function to map the Diffusion topic path on the remote server, from which an update is received, to construct a topic path used to publish updates on the local server.")
    @SuppressFBWarnings(value = "JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String topicMappingFunction = "<path(0)>";

    /**
     * When present, the provider skips the topic selector check entirely.
     */
    @JsonPropertyDescription("Configuration to specify on-demand topic publication to the local server.")
    @SuppressFBWarnings(value = "JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private OnDemandPublicationConfig onDemandPublication;

    /**
     * Final and initialised inline, so this default holds unless deserialisation writes the field
     * directly.
     */
    @JsonProperty(defaultValue = "STREAMING")
    @JsonPropertyDescription("The update mode to be used when publishing to Diffusion topics on the local server.")
    private final UpdateMode updateMode = UpdateMode.STREAMING;

    /**
     * Boxed Boolean: callers that unbox it must allow for a null written by deserialisation.
     */
    @JsonProperty(defaultValue = "true")
    @JsonPropertyDescription("A boolean value to specify whether to replicate the topic type of the source topic from the remote server to the local server. " +
        "Setting this to false means that the default topic type, that is JSON or the one specified in the framework configuration will be used.")
    private final Boolean replicateTopicType = true;

    /**
     * Boxed like replicateTopicType, so unboxing a null read from configuration throws.
     */
    @JsonProperty(defaultValue = "true")
    @JsonPropertyDescription("A boolean value to specify whether to remove the topic created in the local server, if the source topic in the remote server becomes unavailable.")
    private final Boolean removeStaleTopic = true;

    /**
     * Getter for the topic selector.
     *
     * @return The topic selector to subscribe on the remote server.
     */
    public String getDiffusionTopicSelector() {
        return diffusionTopicSelector;
    }

    /**
     * Getter for topic mapping function.
     *
     * @return The mapping function to be used for topic conversion
     */

    @Override
    public String getTopicMappingFunction() {
        return topicMappingFunction;
    }

    /**
     * Getter for OnDemand topic mapping.
     *
     * @return The OnDemand Diffusion topic configuration.
     *
     */
    @Override
    public OnDemandPublicationConfig getOnDemandPublication() {
        return onDemandPublication;
    }

    /**
     * The update mode to be used when publishing values from the remote server to the local Diffusion topics.
     *
     * @return The framework {@link UpdateMode}.
     */
    public UpdateMode getUpdateMode() {
        return updateMode;
    }

    /**
     * The flag to control the replication of source topic type to the target Diffusion topic on the local server.
     * The default value is TRUE: replicates/sets the topic type of the local topic to be the same as the
     * replicated (source) remote topic. When set to FALSE, defaults to JSON or the Diffusion topic type
     * specified in the framework configuration.
     *
     * @return The replicateTopicType flag value.
     */
    public Boolean getReplicateTopicType() {
        return replicateTopicType;
    }

    /**
     * The flag to control the removal of target Diffusion topic on the local server when the remote (source) topic
     * is unsubscribed. The default value is TRUE: the corresponding  local topic is removed when the source remote
     * topic gets unsubscribed.
     *
     * @return TRUE, if the target topic should be removed on the local server, FALSE otherwise
     */
    public Boolean getRemoveStaleTopic() {
        return removeStaleTopic;
    }

}
