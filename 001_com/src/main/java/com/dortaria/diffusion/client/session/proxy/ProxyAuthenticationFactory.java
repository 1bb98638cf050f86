package com.dortaria.diffusion.client.session.proxy;

/**
 * Factory of {@link HTTPProxyAuthentication} schemes.
 */
public interface ProxyAuthenticationFactory {

    /**
     * Create basic authentication with a proxy.
     *
     * @param username the user name
     * @param password the password
     * @return the authentication
     */
    HTTPProxyAuthentication basic(String username, String password);
}
