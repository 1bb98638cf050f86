/*
 * Settings for a service that maps each source topic path on the local server to a target topic
 * path, bound by Jackson from service parameters. LocalToLocalConfigProvider rejects the default
 * identity mapping for this service. The two Boolean switches are initialised to true, and the
 * optional on-demand section stays null when omitted.
 */
package com.pridelia.gateway.adapter.diffusion.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.Immutable;

/**
 * Local to local integration configurations.
 */
@Immutable
public final class LocalToLocalConfig implements ServiceConfiguration {

    @JsonProperty(TOPIC_MAPPING_FUNCTION_PROPERTY)
    @JsonPropertyDescription("A function to map the source Diffusion topic path on the local server, " +
        "to construct a target topic path to publish updates to.")
    @NotEmpty
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String topicMappingFunction;

    /**
     * This section is optional, so getOnDemandPublication returns null when it is omitted. Callers
     * must check for null before reading the trigger branch.
     */
    @JsonPropertyDescription("Configuration to specify on-demand topic publication to the local server.")
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private OnDemandPublicationConfig onDemandPublication;

    @JsonProperty(defaultValue = "true")
    @JsonPropertyDescription("A boolean value to specify whether to replicate the topic type of the source topic " +
        "to the target topic in the local server. " +
        "Setting this to false means that the default topic type, that is JSON or the one specified in " +
        "the framework configuration will be used.")
    private final Boolean replicateTopicType = true;

    @JsonProperty(defaultValue = "true")
    @JsonPropertyDescription("A boolean value to specify whether to remove the target topic when the source topic " +
        "becomes unavailable.")
    private final Boolean removeStaleTopic = true;

    @Override
    public String getTopicMappingFunction() {
        return topicMappingFunction;
    }

    @Override
    public OnDemandPublicationConfig getOnDemandPublication() {
        return onDemandPublication;
    }

    /**
     * The result is a boxed Boolean initialised to true, so unboxing is only risky if binding sets
     * it to null.
     */
    public Boolean getReplicateTopicType() {
        return replicateTopicType;
    }

    public Boolean getRemoveStaleTopic() {
        return removeStaleTopic;
    }
}
