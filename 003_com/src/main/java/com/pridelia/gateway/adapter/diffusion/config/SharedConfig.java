package com.pridelia.gateway.adapter.diffusion.config;

/**
 * Represents the common components needed for shared config.
 */
public interface SharedConfig {

    /**
     * Get a well-defined connection Info.
     *
     * @return the well-defined connection info
     */
    DiffusionConfigWithOAuth getDiffusionConfig();
}
