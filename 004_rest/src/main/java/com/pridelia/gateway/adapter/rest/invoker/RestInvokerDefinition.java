package com.pridelia.gateway.adapter.rest.invoker;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * The complete definition of the REST API call of a service, after the shared configuration has
 * filled what the service left unset.
 */
@Immutable
public final class RestInvokerDefinition {

    private final String serviceName;
    private final String baseUrl;
    /**
     * Appended to baseUrl as given. Only a doubled slash at the join is removed.
     */
    private final String path;
    private final String method;
    private final Map<String, String> headers;
    private final Map<String, String> queryParameters;
    private final String postContent;
    private final BasicAuth authConfig;

    /**
     * Constructor.
     *
     * @param serviceName the name of the service
     * @param baseUrl the base URL
     * @param path the path appended to the base URL, may be empty
     * @param method the HTTP method, GET or POST
     * @param headers the HTTP headers
     * @param queryParameters the query parameters
     * @param postContent the content posted, may be null
     * @param authConfig the basic authentication, null for none
     */
    public RestInvokerDefinition(
        String serviceName,
        String baseUrl,
        String path,
        String method,
        Map<String, String> headers,
        Map<String, String> queryParameters,
        String postContent,
        BasicAuth authConfig) {
        this.serviceName = serviceName;
        this.baseUrl = baseUrl;
        this.path = path;
        this.method = method;
        // The maps are copied, so later changes to the caller's maps do not reach the definition.
        // Insertion order is kept, so headers are added and query parameters joined in their
        // configured order. A null map throws NullPointerException, so pass an empty map instead.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        this.queryParameters = Collections.unmodifiableMap(new LinkedHashMap<>(queryParameters));
        this.postContent = postContent;
        this.authConfig = authConfig;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getPath() {
        return path;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, String> getQueryParameters() {
        return queryParameters;
    }

    public String getPostContent() {
        return postContent;
    }

    public BasicAuth getAuthConfig() {
        return authConfig;
    }

    /**
     * The auth part relies on BasicAuth.toString leaving out the password.
     */
    @Override
    public String toString() {
        // Header values and the post content are left out: they may carry credentials.
        return "RestInvokerDefinition{service='" + serviceName + "', method=" + method
            + ", url='" + baseUrl + path + "', queryParameters=" + queryParameters.keySet()
            + ", headers=" + headers.keySet() + ", auth=" + authConfig + '}';
    }
}
