package com.pridelia.gateway.config.converter;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Converts the gateway configuration to the latest {@link ApplicationConfiguration} model
 */
@Immutable
public final class LatestConfigConverter {

    /**
     * Reading through this mapper is what triggers the secret-resolving deserializers, so both
     * entry points must parse with it rather than with a plain mapper.
     */
    private final ObjectMapper secretResolvingObjectMapper;
    private final LatestGatewayAppConfigConverter latestGatewayAppConfigConverter;
    private final LatestFrameworkConfigConverter latestFrameworkConfigConverter;

    public LatestConfigConverter(
            ObjectMapper secretResolvingObjectMapper,
            LatestGatewayAppConfigConverter latestGatewayAppConfigConverter,
            LatestFrameworkConfigConverter latestFrameworkConfigConverter
    ) {
        this.secretResolvingObjectMapper = secretResolvingObjectMapper;
        this.latestGatewayAppConfigConverter = latestGatewayAppConfigConverter;
        this.latestFrameworkConfigConverter = latestFrameworkConfigConverter;
    }

    /**
     * Convert the raw string configuration to the {@link ApplicationConfiguration} model, upgrade it to the latest
     * version if required
     *
     * @param configuration gateway raw configuration
     * @return converted and upgraded {@link ApplicationConfiguration}
     * @throws JsonProcessingException thrown if it fails to process the configuration
     */
    public ApplicationConfiguration convert(String configuration) throws JsonProcessingException {
        // A blank string is rejected before parsing, so the caller gets one clear error instead of
        // a parser failure or an empty tree.
        if (Util.isBlank(configuration)) {
            throw new IllegalStateException("Supplied configuration is null or empty");
        }
        return convert(secretResolvingObjectMapper.readTree(configuration));
    }

    /**
     * Convert the file configuration to the {@link ApplicationConfiguration} model, upgrade it to the latest version
     * if required
     *
     * @param configFile gateway raw file configuration
     * @return converted and upgraded {@link ApplicationConfiguration}
     * @throws IOException thrown if it fails to process the configuration
     */
    public ApplicationConfiguration convertFileConfig(File configFile) throws IOException {
        // Unlike the string overload there is no blank check here; an empty file reaches the
        // framework converter, which rejects a null tree.
        return convert(secretResolvingObjectMapper.readTree(configFile));
    }

    /**
     * Convert a Json Tree to the {@link ApplicationConfiguration} model,
     * upgrade it to the latest version if required
     *
     * @param rootConfigNode gateway {@link JsonNode} configuration
     * @return converted and upgraded {@link ApplicationConfiguration}
     */
    private ApplicationConfiguration convert(JsonNode rootConfigNode) {
        // The order matters: the framework converter first maps the raw tree to the latest model,
        // and only then can the application version held in that model be checked and upgraded.
        return latestGatewayAppConfigConverter
                .convert(
                        latestFrameworkConfigConverter
                                .convert(rootConfigNode)
                );
    }
}
