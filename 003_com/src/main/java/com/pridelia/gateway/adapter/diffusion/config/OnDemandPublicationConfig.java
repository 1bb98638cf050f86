package com.pridelia.gateway.adapter.diffusion.config;

import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.Immutable;

/**
 * Configuration for triggering on-demand publication in a target server.
 */
@Immutable
public final class OnDemandPublicationConfig {

    /**
     * Null when absent; NotEmpty only takes effect where bean validation is run.
     */
    @JsonPropertyDescription("A topic branch that triggers on-demand topic publications in target server.")
    @NotEmpty
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private String triggerTopicBranch;

    /**
     * Returns a topic branch that triggers on-demand topic publications in target server.
     *
     * @return a topic branch that triggers on-demand topic publications in target server.
     */
    public String getTriggerTopicBranch() {
        return triggerTopicBranch;
    }
}
