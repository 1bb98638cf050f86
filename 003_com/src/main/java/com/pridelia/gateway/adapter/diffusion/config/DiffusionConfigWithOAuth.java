package com.pridelia.gateway.adapter.diffusion.config;

import com.pridelia.gateway.config.model.latest.DiffusionConfig;

/**
 * Represents the components needed for a {@link DiffusionConfig} with OAuth.
 */
public interface DiffusionConfigWithOAuth extends DiffusionConfig {

    /**
     * The property name to use correctly on configurations.
     */
    String URL_PROPERTY = "url";

    /**
     * The property name to use correctly on configurations.
     */
    String PASSWORD_PROPERTY = "password";

    /**
     * The property name to use correctly on configurations.
     */
    String OAUTH_CONFIG_PROPERTY = "oauth";

    /**
     * {@code OAuthConfig} gets the {@link OAuthConfig} for connecting using OAuth.
     *
     * @return the {@link OAuthConfig} for connecting using OAuth.
     */
    OAuthConfig getOAuth();
}
