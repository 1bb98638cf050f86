package com.pridelia.gateway.adapter.rest.invoker.impl;

import com.pridelia.gateway.adapter.rest.invoker.AuthProvider;
import com.pridelia.gateway.adapter.rest.invoker.BasicAuth;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import net.jcip.annotations.Immutable;

/**
 * Creates the {@link AuthProvider} of a service from its authentication configuration.
 */
@Immutable
public final class AuthProviderFactory {

    private static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Constructor.
     *
     * @param objectMapper the adapter's object mapper; basic authentication reads no JSON, so it
     *        is not kept
     */
    public AuthProviderFactory(ObjectMapper objectMapper) {
        // Nothing to keep: the authentication details arrive already read.
    }

    /**
     * Create the authentication provider of a service.
     *
     * @param serviceDefinition the service
     * @param basicAuth the basic authentication details, null for none
     * @return the provider; {@link AuthProvider#NONE} if there are no details
     * @throws InvalidConfigurationException if the details have no user name
     */
    public AuthProvider create(ServiceDefinition serviceDefinition, BasicAuth basicAuth)
        throws InvalidConfigurationException {
        // Without details the request is sent with no Authorization header.
        if (basicAuth == null) {
            return AuthProvider.NONE;
        }
        // The key names the configuration field, so the error points at
        // restApi.basicAuth.username.
        if (Util.isBlank(basicAuth.getUsername())) {
            throw new InvalidConfigurationException(
                serviceDefinition.getServiceName(),
                Collections.singletonMap("restApi.basicAuth.username", "required for basic authentication"));
        }
        final String password = basicAuth.getPassword() == null ? "" : basicAuth.getPassword();
        // For example, "user:pass" encodes to "dXNlcjpwYXNz", giving the header "Basic
        // dXNlcjpwYXNz". The username must not contain ':', because the server splits at the first
        // colon.
        final String credentials = Base64.getEncoder().encodeToString(
            (basicAuth.getUsername() + ':' + password).getBytes(StandardCharsets.UTF_8));
        // Computed once here, so every request reuses the same value. Changed credentials need a
        // new provider.
        final String headerValue = "Basic " + credentials;
        // setHeader, so the configured authentication replaces an Authorization header given
        // among the plain headers.
        return requestBuilder -> requestBuilder.setHeader(AUTHORIZATION_HEADER, headerValue);
    }
}
