package com.pridelia.gateway.adapter.diffusion.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.ThreadSafe;

/**
 * Represents the OAuth server details to be used when obtaining an authentication token
 * to establish a session with the remote Diffusion server.
 */
@ThreadSafe
public final class OAuthConfig {

    /**
     * Required in the schema, but not checked for null here; a null server reaches the URL check
     * in the config provider and is reported as invalid.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("OAuth server URL to fetch authentication token to use to connect to the " +
        "remote Diffusion server.")
    @NotEmpty
    private String server;

    /**
     * Headers and payload default to immutable empty maps and are returned without copying, so
     * callers cannot add to the defaults.
     */
    @JsonPropertyDescription("Headers to use to send a request to the OAuth server.")
    private final Map<String, String> headers = Collections.emptyMap();

    /**
     * When the property is absent, the method defaults to POST.
     */
    @JsonProperty(defaultValue = "POST")
    @JsonPropertyDescription("HTTP method to use to send a request to the OAuth server.")
    private final HttpMethod httpMethod = HttpMethod.POST;

    @JsonPropertyDescription("Payload or request parameters to use when sending a request to the OAuth server.")
    private final Map<String, String> payload = Collections.emptyMap();

    /**
     * Get the OAuth server URL.
     *
     * @return the OAuth server URL.
     */
    public String getServer() {
        return server;
    }

    /**
     * Get the {@code Map} of headers to send with the request.
     *
     * @return the {@code Map} of headers to send with the request.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Get the {@link HttpMethod} to be used for the request.
     *
     * @return the {@link HttpMethod} to be used for the request.
     */
    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * Get the {@code Map} of payload to be sent as request parameters.
     *
     * @return the {@code Map} of payload to be sent as request parameters.
     */
    public Map<String, String> getPayload() {
        return payload;
    }

    /**
     * Represents the HTTP methods to be used for the OAuth request.
     */
    public enum HttpMethod {
        /**
         * HTTP GET Method.
         */
        GET,
        /**
         * HTTP POST Method.
         */
        POST
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OAuthConfig)) {
            return false;
        }
        OAuthConfig that = (OAuthConfig) o;
        // Enum identity comparison is correct here because each constant is a singleton.
        return Objects.equals(server, that.server) &&
            Objects.equals(headers, that.headers) &&
            httpMethod == that.httpMethod &&
            Objects.equals(payload, that.payload);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
            server,
            headers,
            httpMethod,
            payload
        );
    }
}
