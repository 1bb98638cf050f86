package com.pridelia.gateway.config.converter;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Immutable
public final class LatestFrameworkConfigConverter {
    private static final Logger LOG = LoggerFactory.getLogger(LatestFrameworkConfigConverter.class);

    private final ObjectMapper secretResolvingObjectMapper;
    private final V0FrameworkConfigConverter v0FrameworkConfigConverter;

    public LatestFrameworkConfigConverter(
            ObjectMapper secretResolvingObjectMapper,
            V0FrameworkConfigConverter v0FrameworkConfigConverter
    ) {
        this.secretResolvingObjectMapper = secretResolvingObjectMapper;
        this.v0FrameworkConfigConverter = v0FrameworkConfigConverter;
    }

    /**
     * Convert the raw string configuration to the latest {@link ApplicationConfiguration} model, convert it if
     * the framework version matches the latest version, and upgrade it to the latest version if it matches an
     * early version
     *
     * @param rootConfigNode gateway raw configuration
     * @return converted and upgraded {@link ApplicationConfiguration}
     */
    public ApplicationConfiguration convert(JsonNode rootConfigNode) {
        if (rootConfigNode == null) {
            throw new IllegalStateException("Passed configuration jsonNode is null");
        }

        // A missing "framework-version" is treated like "0", so older files that predate the field
        // still load.
        final JsonNode frameworkVersionNode = rootConfigNode.get("framework-version");
        if (frameworkVersionNode == null || "0".equals(frameworkVersionNode.asText())) {
            return convertV0Config(rootConfigNode, frameworkVersionNode);
        }
        final String configVersion = frameworkVersionNode.asText();
        // Only "1" is accepted as the current framework version; any other text, including "2" or
        // "1.0", is rejected.
        if (String.valueOf(1).equals(configVersion)) {
            return secretResolvingObjectMapper.convertValue(rootConfigNode, ApplicationConfiguration.class);
        } else {
            throw new IllegalArgumentException(
                    "framework-version '" + configVersion + "' is not supported");
        }
    }

    /**
     * Convert from the V0 raw configuration model to the latest config model version
     *
     * @param rootConfigNode gateway raw configuration
     * @param frameworkVersionNode the passed configuration framework version value
     * @return converted and upgraded {@link ApplicationConfiguration}
     */
    private ApplicationConfiguration convertV0Config(JsonNode rootConfigNode, JsonNode frameworkVersionNode) {
        // Logs the target framework version, which is the literal 1 used as the latest version in
        // convert.
        LOG.debug(
                "Upgrading framework configuration to latest '{}' version",
                1);
        // The field is removed before binding to the v0 model, so the v0 class never receives it.
        // The cast assumes the root is a JSON object.
        if (frameworkVersionNode != null) {
            ((ObjectNode) rootConfigNode).remove("framework-version");
        }

        final JsonNode applicationVersionNode = rootConfigNode.get("application-version");
        if (applicationVersionNode != null) {
            // taken out before the v0 conversion and set again on the converted configuration
            ((ObjectNode) rootConfigNode).remove("application-version");
        }

        // Binding through the secret-resolving mapper means secrets are resolved during this
        // conversion as well, not only on the version 1 path.
        final ApplicationConfiguration convertedConfig = v0FrameworkConfigConverter.convert(
                secretResolvingObjectMapper.convertValue(
                        rootConfigNode, com.pridelia.gateway.config.model.v0.ApplicationConfiguration.class));
        if (applicationVersionNode != null) {
            // The text is parsed as an int, so a value such as "2" becomes 2, while a non-numeric
            // value throws NumberFormatException.
            convertedConfig.setApplicationVersion(Integer.parseInt(applicationVersionNode.asText()));
        }
        return convertedConfig;
    }
}
