package com.pridelia.gateway.adapter.diffusion.client;

import com.pridelia.gateway.adapter.diffusion.config.OAuthConfig;

/**
 * Provides with OAuth token to authenticate to Diffusion server.
 *
 */
public interface OAuthTokenProvider {

    /**
     * Obtains an access token from the provided server.
     *
     * @param oauthConfig specifies the underlying GateWay OAuth authentication server API
     * @return an access token
     */
    String getToken(OAuthConfig oauthConfig);
}
