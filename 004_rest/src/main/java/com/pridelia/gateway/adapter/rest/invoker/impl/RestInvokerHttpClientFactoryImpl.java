/*
 * Turns a RestInvokerDefinition into a working RestInvoker. createInvoker builds a new HttpClient
 * for each service, then buildRequest assembles one immutable HttpRequest from the definition.
 * That request takes its URI from buildUri, its headers in order, GET or POST with an optional
 * body, and finally the authentication; the invoker resends it on every poll. An
 * IllegalArgumentException from building the URI or the request becomes an
 * InvalidConfigurationException that names the service, so configuration errors appear when the
 * invoker is created rather than at the first poll.
 */
package com.pridelia.gateway.adapter.rest.invoker.impl;

import com.pridelia.gateway.adapter.rest.content.ContentMapper;
import com.pridelia.gateway.adapter.rest.invoker.AuthProvider;
import com.pridelia.gateway.adapter.rest.invoker.RestInvoker;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerDefinition;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerFactory;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Creates {@link RestInvoker}s that call the endpoint with the JDK's {@link HttpClient}.
 */
@Immutable
public final class RestInvokerHttpClientFactoryImpl implements RestInvokerFactory {

    /**
     * Limits only how long establishing a connection may take; neither the client nor the request
     * built here sets a timeout for the response itself.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);

    /**
     * Constructor.
     */
    public RestInvokerHttpClientFactoryImpl() {
        // No state
    }

    @Override
    public RestInvoker createInvoker(
        RestInvokerDefinition definition,
        ContentMapper<Object> contentMapper,
        AuthProvider authProvider) throws InvalidConfigurationException {

        // Each service has its own client, so no connection state is shared between services.
        final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

        // The request is built before the invoker exists, so a configuration error throws from
        // here and no invoker is returned for that service.
        return new RestInvokerHttpClientImpl(definition, httpClient, buildRequest(definition, authProvider), contentMapper);
    }

    /**
     * The request is immutable, so it is built once here and sent on every poll; a bad URL or a
     * header the client refuses is found when the service is added.
     */
    private static HttpRequest buildRequest(RestInvokerDefinition definition, AuthProvider authProvider)
        throws InvalidConfigurationException {
        try {
            // URI.create in buildUri throws IllegalArgumentException for a malformed URL, and
            // newBuilder throws it for a URI it rejects, such as one whose scheme is not http or
            // https; the catch below converts both.
            final HttpRequest.Builder builder = HttpRequest.newBuilder(buildUri(definition));
            // header adds rather than replaces, and entries follow the definition's insertion
            // order; a header name the JDK client restricts, such as Host, throws
            // IllegalArgumentException here.
            definition.getHeaders().forEach(builder::header);
            // The mapper has already upper-cased and checked the method, so anything that is not
            // POST is GET; a POST with no postContent sends an empty body.
            if ("POST".equals(definition.getMethod())) {
                builder.POST(definition.getPostContent() == null ?
                    HttpRequest.BodyPublishers.noBody() :
                    HttpRequest.BodyPublishers.ofString(definition.getPostContent()));
            }
            else {
                builder.GET();
            }
            // Applied after the plain headers so that the provider's setHeader overrides an
            // Authorization value that came from them.
            authProvider.authenticate(builder);
            return builder.build();
        }
        catch (IllegalArgumentException ex) {
            throw new InvalidConfigurationException(
                "Invalid REST API configuration for service '" + definition.getServiceName() + "': "
                    + ex.getMessage(),
                ex);
        }
    }

    static URI buildUri(RestInvokerDefinition definition) {
        String url = definition.getBaseUrl();
        final String path = definition.getPath();
        // Joins "http://host/api/" and "/v1" with a single slash.
        if (url.endsWith("/") && path.startsWith("/")) {
            // Only the case with a slash on both sides is changed; otherwise the two strings are
            // concatenated as they are.
            url = url.substring(0, url.length() - 1);
        }
        url += path;

        final Map<String, String> queryParameters = definition.getQueryParameters();
        if (!queryParameters.isEmpty()) {
            // If the path already carries a query string, the parameters are appended after &
            // instead of a second ?; they keep the map's insertion order.
            url += (url.contains("?") ? "&" : "?") + queryParameters.entrySet().stream()
                .map(entry -> encode(entry.getKey()) + '=' + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
        }
        return URI.create(url);
    }

    private static String encode(String text) {
        // URLEncoder does form encoding, which writes a space as +; a literal + is already encoded
        // as %2B, so replacing + with %20 affects only spaces and gives percent-encoding.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
