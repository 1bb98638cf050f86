package com.pridelia.gateway.client;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.converter.LatestConfigConverter;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.pridelia.gateway.services.ServiceStartUpHandler;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link StartupConfigurationRegisterer}, with application configuration being
 * dynamically fetched from the Diffusion server on startup,
 * along with the local configuration file.
 * <p>
 * Unless local services are to be used, the configuration from the Diffusion server is used,
 * with its "diffusion" and "global" sections replaced by those of the local configuration.
 */
@NotThreadSafe
public final class DynamicStartupConfigurationRegisterer extends AbstractStartupConfigurationRegisterer {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicStartupConfigurationRegisterer.class);

    private final ObjectMapper objectMapper;
    private final String rawLocalApplicationConfiguration;
    private final boolean useLocalServices;

    /**
     * Construct a {@link DynamicStartupConfigurationRegisterer} with required parameters.
     *
     * @param serviceStartUpHandler
     *         The {@link ServiceStartUpHandler} to handle starting of new service defined
     * @param serviceRegistersAggregator
     *         The aggregated {@link ServiceRegistersAggregator} where services will be registered to
     * @param objectMapper
     *         The {@link ObjectMapper} for parsing the initial configuration received from Diffusion server
     * @param latestConfigConverter
     *         The {@link LatestConfigConverter} to convert configuration to the latest config model
     * @param configRegister
     *         The {@link ConfigRegister} where local configuration provided to the gateway server will be stored.
     * @param rawLocalApplicationConfiguration
     *         A {@link String} representation of the application configuration
     * @param useLocalServices
     *         A {@code boolean} whether to use the local configuration instead of the remote one
     */
    public DynamicStartupConfigurationRegisterer(
        ServiceStartUpHandler serviceStartUpHandler,
        ServiceRegistersAggregator serviceRegistersAggregator,
        ObjectMapper objectMapper,
        LatestConfigConverter latestConfigConverter,
        ConfigRegister configRegister,
        String rawLocalApplicationConfiguration,
        boolean useLocalServices) {

        super(
            serviceStartUpHandler,
            serviceRegistersAggregator,
            latestConfigConverter,
            configRegister);

        if (Util.isBlank(rawLocalApplicationConfiguration)) {
            throw new IllegalStateException("Configuration passed is null or empty");
        }

        this.objectMapper = objectMapper;
        this.rawLocalApplicationConfiguration = rawLocalApplicationConfiguration;
        this.useLocalServices = useLocalServices;
    }

    /**
     * Retrieves the final configuration by validating the local configuration with the
     * remote configuration fetched from the Diffusion server.
     *
     * @param remoteConfiguration The remote gateway server configuration, if present
     * @return Final gateway server configuration as a {@link String}
     */
    @Override
    public String getFinalConfiguration(String remoteConfiguration) {
        // With local services on, the server's configuration is ignored entirely, even when it is
        // present.
        if (useLocalServices) {
            LOG.info("Using configuration from local file");
            return rawLocalApplicationConfiguration;
        }

        // An empty remote configuration, as on a first start, or one equal text for text to the
        // local one returns the local text without parsing.
        if (Util.isBlank(remoteConfiguration) || remoteConfiguration.equals(rawLocalApplicationConfiguration)) {
            return rawLocalApplicationConfiguration;
        }

        JsonNode localConfigJsonNode;
        JsonNode remoteConfigJsonNode;
        try {
            localConfigJsonNode = objectMapper.readTree(rawLocalApplicationConfiguration);
            remoteConfigJsonNode = objectMapper.readTree(remoteConfiguration);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Failed to read configuration", ex);
        }

        // Compares parsed trees, so text that differs only in whitespace or key order keeps the
        // remote version.
        if (localConfigJsonNode.equals(remoteConfigJsonNode)) {
            return remoteConfiguration;
        }

        // Both configurations are expected to hold "diffusion" and "global" sections; a missing
        // local section gives null here and the equals calls below would then fail.
        JsonNode localDiffusionJsonNode = localConfigJsonNode.get("diffusion");
        JsonNode localGlobalConfigJsonNode = localConfigJsonNode.get("global");
        JsonNode remoteDiffusionJsonNode = remoteConfigJsonNode.get("diffusion");
        JsonNode remoteGlobalConfigJsonNode = remoteConfigJsonNode.get("global");

        if (localDiffusionJsonNode.equals(remoteDiffusionJsonNode) &&
            localGlobalConfigJsonNode.equals(remoteGlobalConfigJsonNode)) {
            return remoteConfiguration;
        }

        // Only these two sections are taken from the local configuration; every other section,
        // including the services, stays as the server holds it.
        if (!localDiffusionJsonNode.equals(remoteDiffusionJsonNode)) {
            LOG.warn("The Diffusion configuration for this application on the Diffusion server differs from the " +
                "configuration provided to the application. " +
                "The server's configuration will be updated to match the configuration provided to the application.");

            ((ObjectNode) remoteConfigJsonNode).replace("diffusion", localDiffusionJsonNode);
        }

        if (!localGlobalConfigJsonNode.equals(remoteGlobalConfigJsonNode)) {
            LOG.warn("The Global configuration for this application on the Diffusion server differs from the " +
                "configuration provided to the application. " +
                "The server's configuration will be updated to match the configuration provided to the application.");

            ((ObjectNode) remoteConfigJsonNode).replace("global", localGlobalConfigJsonNode);
        }

        // The result is the merged remote tree written out again, so its formatting can differ
        // from the server's stored text.
        return convertToString(remoteConfigJsonNode);
    }

    private String convertToString(JsonNode jsonNode) {
        try {
            return objectMapper.writeValueAsString(jsonNode);
        } catch (JsonProcessingException ex) {
            throw new IllegalStateException("Failed to write remote server configuration as Json string", ex);
        }
    }
}
