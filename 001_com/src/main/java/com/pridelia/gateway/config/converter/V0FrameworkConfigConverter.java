/*
 * Builds a latest-model configuration from a v0 one by copying its id, diffusion, global config,
 * shared configs and services into a new builder. No other field is set here;
 * LatestFrameworkConfigConverter sets the application version on the result afterwards when the
 * raw configuration carried one.
 */
package com.pridelia.gateway.config.converter;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;

import net.jcip.annotations.Immutable;

/**
 * Converts from the v0 framework config model to the latest version implementation
 */
@Immutable
public final class V0FrameworkConfigConverter
        implements FrameworkConfigVersionConverter<
        ApplicationConfiguration,
        com.pridelia.gateway.config.model.v0.ApplicationConfiguration
        > {

    /**
     * Shared instance; the constructor is private, so this is the only way to get a converter.
     */
    public static final V0FrameworkConfigConverter INSTANCE = new V0FrameworkConfigConverter();

    private V0FrameworkConfigConverter() {
        // use INSTANCE
    }

    @Override
    public ApplicationConfiguration convert(com.pridelia.gateway.config.model.v0.ApplicationConfiguration v0AppConfig) {
        return ApplicationConfiguration.builder()
                .id(v0AppConfig.getId())
                .diffusion(v0AppConfig.getDiffusion())
                .globalConfig(v0AppConfig.getGlobalConfig())
                .sharedConfigs(v0AppConfig.getSharedConfigs())
                .services(v0AppConfig.getServices())
                .build();
    }
}
