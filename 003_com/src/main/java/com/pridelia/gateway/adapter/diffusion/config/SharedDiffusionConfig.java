/*
 * Binds the "diffusion" section of a configuration into a DiffusionConfiguration and hands it out
 * through SharedConfig. RemoteServerBoundConfigProvider uses the same DIFFUSION_CONFIG_PROPERTY
 * key to meld shared and service-level sections, so renaming it affects both.
 */
package com.pridelia.gateway.adapter.diffusion.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import net.jcip.annotations.Immutable;

/**
 * Represents the common components needed for shared config consisting of diffusion Connection Info.
 */
@Immutable
public class SharedDiffusionConfig implements SharedConfig {

    public static final String DIFFUSION_CONFIG_PROPERTY = "diffusion";

    @JsonProperty(DIFFUSION_CONFIG_PROPERTY)
    @JsonPropertyDescription("The configuration to establish a session with a remote Diffusion server or cluster.")
    @SuppressFBWarnings("JCIP_FIELD_ISNT_FINAL_IN_IMMUTABLE_CLASS")
    private DiffusionConfiguration diffusionConfig;

    @Override
    public DiffusionConfiguration getDiffusionConfig() {
        return diffusionConfig;
    }
}
