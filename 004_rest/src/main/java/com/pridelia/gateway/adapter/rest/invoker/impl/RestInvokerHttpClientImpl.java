/*
 * Sends a prepared request asynchronously and turns the outcome into the future that RestInvoker
 * describes. A transport failure or a status outside 2xx completes the future exceptionally with a
 * RestInvokerException. A 2xx body goes to the content mapper together with the type and subtype
 * parsed from its Content-Type header. All fields are final, set at construction and only read
 * afterwards.
 */
package com.pridelia.gateway.adapter.rest.invoker.impl;

import com.pridelia.gateway.adapter.rest.content.ContentHolder;
import com.pridelia.gateway.adapter.rest.content.ContentMapper;
import com.pridelia.gateway.adapter.rest.invoker.RestInvoker;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerDefinition;
import com.pridelia.gateway.adapter.rest.invoker.RestInvokerException;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link RestInvoker} that sends a prepared request with the JDK's {@link HttpClient}.
 */
@ThreadSafe
final class RestInvokerHttpClientImpl implements RestInvoker {

    private static final Logger LOG = LoggerFactory.getLogger(RestInvokerHttpClientImpl.class);

    /**
     * Used when the response names no media type; the body is read as text either way.
     */
    private static final String[] DEFAULT_CONTENT_TYPE = {"text", "plain"};

    private final RestInvokerDefinition definition;
    private final HttpClient httpClient;
    /**
     * Built once by the factory and sent unchanged on every invoke; HttpRequest is immutable, so
     * concurrent calls can share it.
     */
    private final HttpRequest request;
    private final ContentMapper<Object> contentMapper;

    RestInvokerHttpClientImpl(
        RestInvokerDefinition definition,
        HttpClient httpClient,
        HttpRequest request,
        ContentMapper<Object> contentMapper) {
        this.definition = definition;
        this.httpClient = httpClient;
        this.request = request;
        this.contentMapper = contentMapper;
    }

    @Override
    public CompletableFuture<ContentHolder<Object>> invoke() {
        LOG.trace("Calling {} {}", request.method(), request.uri());
        // The body is read completely into a String before handle runs, so the mapper always
        // receives the whole response text.
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
            .handle((response, ex) -> {
                // The failure may arrive wrapped in a CompletionException; unwrapping it means the
                // RestInvokerException carries the real cause, for example a ConnectException for
                // a refused port, with the status UNREACHABLE.
                if (ex != null) {
                    final Throwable cause = ex instanceof CompletionException && ex.getCause() != null ?
                        ex.getCause() :
                        ex;
                    // A CompletionException thrown from handle completes the returned future
                    // exceptionally as it is, with the RestInvokerException as its cause, instead
                    // of being wrapped again.
                    throw new CompletionException(new RestInvokerException(
                        "Failed to call " + request.uri() + ": " + cause, cause));
                }
                final int status = response.statusCode();
                LOG.trace("HTTP status {} from {}", status, request.uri());
                // Any status outside 200 to 299 fails and keeps its code; for example, a 429
                // response gives a RestInvokerException whose getStatusCode() is 429.
                if (status < 200 || status > 299) {
                    throw new CompletionException(
                        new RestInvokerException(status, "HTTP status " + status + " from " + request.uri()));
                }
                // An exception thrown by the mapper also completes the future exceptionally, but
                // its cause is then the mapper's exception, not a RestInvokerException.
                return contentMapper.apply(
                    response.body(),
                    contentTypeAndSubType(response.headers().firstValue("Content-Type").orElse(null)));
            });
    }

    @Override
    public RestInvokerDefinition getDefinition() {
        return definition;
    }

    /**
     * Splits a media type such as "application/json; charset=utf-8" into {"application", "json"}.
     */
    static String[] contentTypeAndSubType(String contentType) {
        if (contentType == null) {
            // Each return hands out a fresh copy, so a caller that changes the array cannot alter
            // the shared default.
            return DEFAULT_CONTENT_TYPE.clone();
        }
        // Anything after the first semicolon is dropped and the case is normalised:
        // "Application/JSON; charset=utf-8" becomes "application/json".
        final String mediaType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        final int slash = mediaType.indexOf('/');
        // No slash, a leading slash or a trailing slash, as in "json", "/json" or "application/",
        // falls back to text/plain; "a/b/c" splits at the first slash into {"a", "b/c"}.
        if (slash <= 0 || slash == mediaType.length() - 1) {
            return DEFAULT_CONTENT_TYPE.clone();
        }
        return new String[] {mediaType.substring(0, slash), mediaType.substring(slash + 1)};
    }

    @Override
    public String toString() {
        // Shows only the method and URI, so header values such as Authorization never appear in
        // this text.
        return "RestInvoker{" + request.method() + ' ' + request.uri() + '}';
    }
}
