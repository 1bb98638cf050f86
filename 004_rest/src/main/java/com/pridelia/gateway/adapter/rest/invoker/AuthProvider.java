package com.pridelia.gateway.adapter.rest.invoker;

import java.net.http.HttpRequest;

/**
 * Adds the authentication of a REST API to the requests sent to it.
 */
@FunctionalInterface
public interface AuthProvider {

    /**
     * The provider for REST APIs that need no authentication.
     */
    AuthProvider NONE = requestBuilder -> {
    };

    /**
     * Adds the authentication to a request.
     *
     * @param requestBuilder the builder of the request
     */
    void authenticate(HttpRequest.Builder requestBuilder);
}
