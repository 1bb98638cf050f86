package com.pridelia.gateway.adapter.diffusion.config;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.api.internal.connection.DiffusionURI;

import io.micrometer.common.util.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to get {@link RemoteServerBoundConfig} and to perform the validation.
 */
public abstract class RemoteServerBoundConfigProvider<T extends RemoteServerBoundConfig> implements
    ServiceConfigurationProvider<T> {

    private final ObjectMapper objectMapper;
    private final Class<T> clazz;

    /**
     * Constructor.
     *
     * @param objectMapper The object mapper to use to convert the service definition
     * @param clazz The class for which this provider will validate
     */
    public RemoteServerBoundConfigProvider(
        final ObjectMapper objectMapper,
        final Class<T> clazz
    ) {
        this.objectMapper = objectMapper;
        this.clazz = clazz;
    }

    @Override
    public final T getValidatedConfig(final ServiceDefinition serviceDefinition) throws InvalidConfigurationException {
        // Parameters are melded with the shared config before conversion, so validation sees the
        // combined Diffusion settings, not just the service's own.
        final T serviceConfiguration = objectMapper.convertValue(
            getServiceParametersWithMeldedDiffusionConfig(serviceDefinition),
            clazz
        );
        final Map<String, String> errors = validate(serviceConfiguration);

        // Diffusion errors are added to the subclass's map, so validate must return a mutable map;
        // an immutable empty map would throw here. On duplicate keys the Diffusion error wins.
        errors.putAll(validateDiffusionConfig(serviceConfiguration.getDiffusionConfig()));

        if (!errors.isEmpty()) {
            throw new InvalidConfigurationException(serviceDefinition.getServiceName(), errors);
        }

        return serviceConfiguration;
    }

    /**
     * Performs validation on the supplied {@link RemoteServerBoundConfig}.
     *
     * @param remoteServerBoundConfig the {@link RemoteServerBoundConfig} to be validated.
     * @return a {@code Map} of errors in the validation. If there are no errors, the returned {@code Map}
     * should be empty. If there are errors, the keys in the {@code Map} should be the names of the fields,
     * and their values should be strings describing the errors.
     */
    protected abstract Map<String, String> validate(final T remoteServerBoundConfig);

    private Map<String, String> validateDiffusionConfig(final DiffusionConfigWithOAuth diffusionConfig) {
        final Map<String, String> errors = new HashMap<>();

        // Returns at once because no further checks are possible without a config.
        if (diffusionConfig == null) {
            errors.put("diffusion", "Remote Diffusion config is null");
            return errors;
        }

        final String diffusionConfigUrl = diffusionConfig.getUrl();
        // The null test is kept alongside isBlank so a null URL is reported rather than passed to
        // the parser.
        if (diffusionConfigUrl == null || StringUtils.isBlank(diffusionConfigUrl)) {
            errors.put(DiffusionConfigWithOAuth.URL_PROPERTY, "'" + DiffusionConfigWithOAuth.URL_PROPERTY +
                "' for the remote Diffusion server not found");
        } else {
            try {
                DiffusionURI.parse(diffusionConfigUrl);
            } catch (final IllegalArgumentException ex) {
                errors.put(DiffusionConfigWithOAuth.URL_PROPERTY, "Invalid '" + DiffusionConfigWithOAuth.URL_PROPERTY +
                    "': '" + diffusionConfigUrl + "' supplied for the remote Diffusion server. " + ex.getMessage());
            }
        }

        final OAuthConfig oauthConfig = diffusionConfig.getOAuth();
        // Both set is an error even though the session factory would just prefer OAuth.
        if (oauthConfig != null && diffusionConfig.getPassword() != null) {
            errors.put(DiffusionConfigWithOAuth.PASSWORD_PROPERTY, "Both OAuth details and password have been " +
                "provided, but only one of them should be provided");
        }

        if (oauthConfig != null) {
            final String server = oauthConfig.getServer();

            try {
                // Only the syntax is checked; no connection is made. A null server also lands in
                // the catch with the message showing "null".
                new URL(server);
            } catch (final MalformedURLException ex) {
                errors.put(DiffusionConfigWithOAuth.OAUTH_CONFIG_PROPERTY, "Invalid OAuth server URL: " + server);
            }
        }

        return errors;
    }

    /**
     * Meld the shared config into a service config. A shared config provides a template and a service may over-ride it.
     * e.g., shared config may have default value for the connection to the remote Diffusion server.
     *
     * @param serviceDefinition - the service definition to meld the connection info with
     *
     * @return a service definition that has a well-formed connection info populated from shared config
     */
    private Map<String, Object> getServiceParametersWithMeldedDiffusionConfig(
        final ServiceDefinition serviceDefinition) {

        // A copy, so melding never modifies the definition's own parameter map.
        final Map<String, Object> serviceParameters = new HashMap<>(serviceDefinition.getParameters());

        final com.pridelia.gateway.framework.SharedConfig sharedConfig = serviceDefinition.getSharedConfig();
        if (sharedConfig == null) {
            return serviceParameters;
        }

        final Map<String, Object> sharedParameters = sharedConfig.getParameters();
        if (sharedParameters == null || sharedParameters.isEmpty()) {
            return serviceParameters;
        }

        // Both sections are converted to plain maps so their keys can be merged before the typed
        // conversion.
        final Map<String, Object> diffusionConfigInService = objectMapper.convertValue(serviceParameters.get(
            SharedDiffusionConfig.DIFFUSION_CONFIG_PROPERTY), new TypeReference<Map<String, Object>>() { });

        final Map<String, Object> diffusionConfigInSharedConfig = objectMapper.convertValue(sharedParameters.get(
            SharedDiffusionConfig.DIFFUSION_CONFIG_PROPERTY), new TypeReference<Map<String, Object>>() { });

        // Nothing to meld when the shared config has no Diffusion section
        if (diffusionConfigInSharedConfig == null) {
            return serviceParameters;
        }

        if (diffusionConfigInService != null) {
            // Service values override shared ones key by key at the top level only. For example,
            // shared {url: A, principal: P} with service {url: B} gives {url: B, principal: P};
            // nested maps such as oauth are replaced whole, not merged.
            diffusionConfigInSharedConfig.putAll(diffusionConfigInService);
        }

        serviceParameters.put(SharedDiffusionConfig.DIFFUSION_CONFIG_PROPERTY, diffusionConfigInSharedConfig);

        return serviceParameters;
    }
}
