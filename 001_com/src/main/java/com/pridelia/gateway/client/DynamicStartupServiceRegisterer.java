/*
 * Chooses the configuration text used at startup by reconciling a local configuration string with
 * one fetched remotely. getFinalConfiguration returns the local text when local services are
 * forced, or when the remote text is blank or identical to it. Otherwise it parses both as JSON
 * trees, keeps the remote tree, and overwrites its "diffusion" and "global" sections with the
 * local ones where they differ. The merged tree is then serialized back to a string.
 */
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
 * Started up services registerer for dynamic client config.
 */
@NotThreadSafe
public final class DynamicStartupServiceRegisterer extends AbstractStartupServiceRegisterer {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicStartupServiceRegisterer.class);
    private final ObjectMapper objectMapper;
    /**
     * Kept as unparsed text and parsed again on every call to getFinalConfiguration.
     */
    private final String rawLocalApplicationConfiguration;
    /**
     * When true, the remote configuration is ignored entirely.
     */
    private final boolean useLocalServices;

    public DynamicStartupServiceRegisterer(
        ServiceStartUpHandler serviceStartUpHandler,
        ServiceRegistersAggregator serviceRegistersAggregator,
        ObjectMapper objectMapper,
        LatestConfigConverter latestConfigConverter,
        ConfigRegister configRegister,
        String rawLocalApplicationConfiguration,
        boolean useLocalServices) {
        super(serviceStartUpHandler, serviceRegistersAggregator, latestConfigConverter, configRegister);
        // Several branches below return this string as the fallback, so a blank value is rejected
        // here, before any field is stored.
        if (Util.isBlank(rawLocalApplicationConfiguration)) {
            throw new IllegalStateException("Configuration passed is null or empty");
        }
        this.objectMapper = objectMapper;
        this.rawLocalApplicationConfiguration = rawLocalApplicationConfiguration;
        this.useLocalServices = useLocalServices;
    }

    @SuppressWarnings("checkstyle:NoWhitespaceAfter")
    @Override
    public String getFinalConfiguration(String remoteConfiguration) {

        if (useLocalServices) {
            LOG.info("Using configuration from local file");
            return rawLocalApplicationConfiguration;
        }

        // Plain string comparison avoids parsing in the common case; a blank remote text also
        // falls back to the local one.
        if (Util.isBlank(remoteConfiguration) || remoteConfiguration.equals(rawLocalApplicationConfiguration)) {
            return rawLocalApplicationConfiguration;
        }

        JsonNode remoteConfigJsonNode;
        JsonNode localConfigJsonNode;
        try {
            localConfigJsonNode = objectMapper.readTree(rawLocalApplicationConfiguration);
            remoteConfigJsonNode = objectMapper.readTree(remoteConfiguration);
        }
        catch (JsonProcessingException ex) {
            throw new IllegalStateException("Failed to read configuration", ex);
        }

        // Structural comparison, so texts that differ only in whitespace still count as equal, and
        // the remote text is returned as received.
        if (localConfigJsonNode.equals(remoteConfigJsonNode)) {
            return remoteConfiguration;
        }

        // Only these two top-level sections are reconciled; any other remote keys pass through
        // untouched.
        final JsonNode localDiffusionJsonNode = localConfigJsonNode.get("diffusion");
        final JsonNode localGlobalConfigJsonNode = localConfigJsonNode.get("global");
        final JsonNode remoteDiffusionJsonNode = remoteConfigJsonNode.get("diffusion");
        final JsonNode remoteGlobalConfigJsonNode = remoteConfigJsonNode.get("global");
        // If there is no diff in Diffusion and global configuration of local and remote config
        // then just use remote config.
        if (localDiffusionJsonNode.equals(remoteDiffusionJsonNode) &&
            localGlobalConfigJsonNode.equals(remoteGlobalConfigJsonNode)) {
            return remoteConfiguration;
        }

        // The local section replaces the remote one in place. For example, remote {diffusion:A,
        // global:G, x:1} and local {diffusion:B, global:G} give {diffusion:B, global:G, x:1}.
        if (!localDiffusionJsonNode.equals(remoteDiffusionJsonNode)) {
            LOG.warn("The Diffusion configuration for this application on the Diffusion server differs from the " +
                "configuration provided to the application. The server's configuration will be updated to match the " +
                "configuration provided to the application.");
            ((ObjectNode) remoteConfigJsonNode).replace("diffusion", localDiffusionJsonNode);
        }
        if (!localGlobalConfigJsonNode.equals(remoteGlobalConfigJsonNode)) {
            LOG.warn("The Global configuration for this application on the Diffusion server differs from the " +
                "configuration provided to the application. The server's configuration will be updated to match the " +
                "configuration provided to the application.");
            ((ObjectNode) remoteConfigJsonNode).replace("global", localGlobalConfigJsonNode);
        }

        // The result is re-serialized from the mutated remote tree, so its formatting can differ
        // from both inputs.
        return convertToString(remoteConfigJsonNode);
    }

    /**
     * Wraps the checked Jackson exception in an unchecked IllegalStateException, matching the read
     * failure above.
     */
    private String convertToString(JsonNode jsonNode) {
        try {
            return objectMapper.writeValueAsString(jsonNode);
        }
        catch (JsonProcessingException ex) {
            throw new IllegalStateException("Failed to write remote server configuration as Json string", ex);
        }
    }
}
