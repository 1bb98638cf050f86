/*
 * Gets an OAuth access token by sending one HTTP request to the configured server and reading the
 * access_token field from the JSON reply. getToken turns the config's server URL, method name,
 * headers and form-encoded payload into a call on an OAuthConnector. The default connector uses
 * HttpURLConnection, while the package-private constructor accepts any other connector. Every
 * IOException, a malformed server URL included, is rethrown as AuthenticationException naming the
 * server.
 */
package com.pridelia.gateway.adapter.diffusion.client;

import com.pridelia.gateway.adapter.diffusion.config.OAuthConfig;
import com.dortaria.diffusion.client.session.AuthenticationException;
import com.dortaria.diffusion.datatype.internal.JacksonContext;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link OAuthTokenProvider} interface. Responsible for obtaining OAuth token.
 *
 */
@Immutable
public final class OAuthTokenProviderImpl implements OAuthTokenProvider {

    private static final String OAUTH_RESPONSE_ACCESS_TOKEN_FIELD = "access_token";
    /**
     * Milliseconds, used for both the connect and the read timeout, so each phase can wait up to
     * 30 seconds.
     */
    private static final int OAUTH_TIMEOUT = 30000;

    private final OAuthConnector oauthConnector;

    /**
     * Constructor.
     */
    public OAuthTokenProviderImpl() {
        this(new OAuthConnectorImpl());
    }

    OAuthTokenProviderImpl(OAuthConnector oauthConnector) {
        this.oauthConnector = oauthConnector;
    }

    @Override
    public String getToken(OAuthConfig oauthConfig) {
        String oauthServerUrl = oauthConfig.getServer();
        try {
            return oauthConnector.getToken(
                new URL(oauthServerUrl),
                oauthConfig.getHttpMethod().name(),
                oauthConfig.getHeaders(),
                buildRequestPayload(oauthConfig.getPayload())
            );
        } catch (IOException ex) {
            throw new AuthenticationException("Unable to obtain OAuth access token from " + oauthServerUrl, ex);
        }
    }

    private String buildRequestPayload(Map<String, String> payload) {
        // Keys and values are form URL-encoded and joined. For example, {grant_type=x, scope=y}
        // gives "grant_type=x&scope=y", in the map's iteration order. An empty map gives an empty
        // body.
        return payload.entrySet().stream()                          // construct `{key}={value}` string
            .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + '='
                + URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8))
            .collect(Collectors.joining("&"));                      // combine entries with `&`
    }

    /**
     * Separates building the request from sending it; an implementation returns the token or
     * throws.
     */
    interface OAuthConnector {
        String getToken(URL url, String method, Map<String, String> headers, String payload) throws IOException;
    }

    static final class OAuthConnectorImpl implements OAuthConnector {

        @Override
        public String getToken(URL url, String method, Map<String, String> headers, String payload)
            throws IOException {

            final HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod(method);
            headers.forEach(httpURLConnection::setRequestProperty);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setConnectTimeout(OAUTH_TIMEOUT);
            httpURLConnection.setReadTimeout(OAUTH_TIMEOUT);

            byte[] input = payload.getBytes(StandardCharsets.UTF_8);
            // The body is written even when the payload is empty. getInputStream below then reads
            // the reply, and it throws IOException for error status codes.
            try (OutputStream os = httpURLConnection.getOutputStream()) {
                os.write(input, 0, input.length);
            }

            String responseString;
            try (BufferedReader br = new BufferedReader(
                new InputStreamReader(httpURLConnection.getInputStream(), StandardCharsets.UTF_8))) {

                StringBuilder response = new StringBuilder();
                String responseLine;
                // readLine drops line breaks, so lines are joined with nothing between them; JSON
                // treats breaks between tokens as whitespace, so parsing is unaffected.
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine);
                }
                responseString = response.toString();
            }

            try (JsonParser parser = JacksonContext.JSON_FACTORY.createParser(responseString)) {
                // Scans tokens at every depth, so the first field named access_token wins even
                // inside a nested object: {"data":{"access_token":"t"}} gives "t". If that field
                // holds an object or array, scanning goes on to later fields.
                for (JsonToken t = parser.nextToken(); t != null; t = parser.nextToken()) {
                    if (t == JsonToken.FIELD_NAME &&
                        OAUTH_RESPONSE_ACCESS_TOKEN_FIELD.equals(parser.currentName())) {
                        t = parser.nextToken();
                        if (t != null && t.isScalarValue()) {
                            return parser.getValueAsString();
                        }
                    }
                }
            }
            // Reached when no scalar access_token value was found, including for an empty body,
            // where the first nextToken already returns null.
            throw new AuthenticationException("OAuth response does not contain 'access_token' field");
        }
    }
}
