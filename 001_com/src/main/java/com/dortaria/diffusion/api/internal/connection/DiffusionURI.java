package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes.Transport;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import net.jcip.annotations.Immutable;

/**
 * A parsed server URL such as {@code ws://host:8080/path}. The schemes are {@code ws}, {@code wss}
 * (WebSocket) and {@code http}, {@code https} (HTTP polling); the port defaults to 80 or 443 and
 * the path to {@code /diffusion}.
 */
@Immutable
public final class DiffusionURI {

    private static final String DEFAULT_PATH = "/diffusion";

    private final Transport transport;
    private final boolean secure;
    private final String host;
    private final int port;
    private final String path;

    private DiffusionURI(Transport transport, boolean secure, String host, int port, String path) {
        this.transport = transport;
        this.secure = secure;
        this.host = host;
        this.port = port;
        this.path = path;
    }

    /**
     * @param url the URL
     * @return the parsed URL
     * @throws IllegalArgumentException if the URL is not valid
     */
    public static DiffusionURI parse(String url) {
        final URI uri;
        try {
            // URI's constructor throws NullPointerException for a null url. It is caught here so
            // that null input also fails with IllegalArgumentException, like any other bad URL.
            uri = new URI(url);
        }
        catch (URISyntaxException | NullPointerException e) {
            throw new IllegalArgumentException("Invalid URL '" + url + "'", e);
        }
        // A missing scheme becomes the empty string, so the default case rejects it. Locale.ROOT
        // keeps the lowercasing free of the default locale, so "WSS" matches "wss" everywhere.
        final String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        final Transport transport;
        final boolean secure;
        switch (scheme) {
        case "ws":
            transport = Transport.WEBSOCKET;
            secure = false;
            break;
        case "wss":
            transport = Transport.WEBSOCKET;
            secure = true;
            break;
        case "http":
            transport = Transport.HTTP_POLLING;
            secure = false;
            break;
        case "https":
            transport = Transport.HTTP_POLLING;
            secure = true;
            break;
        default:
            throw new IllegalArgumentException("Invalid URL '" + url + "': unsupported scheme '" + scheme + "'");
        }
        // getHost is null when the URI has no server authority that it can parse, for example a
        // relative reference.
        final String host = uri.getHost();
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("Invalid URL '" + url + "': no host");
        }
        final int port = uri.getPort() == -1 ? (secure ? 443 : 80) : uri.getPort();
        final String rawPath = uri.getPath();
        final String path = rawPath == null || rawPath.isEmpty() || "/".equals(rawPath) ? DEFAULT_PATH : rawPath;
        return new DiffusionURI(transport, secure, host, port, path);
    }

    /**
     * @return the transport
     */
    public Transport getTransport() {
        return transport;
    }

    /**
     * @return whether the connection uses TLS
     */
    public boolean isSecure() {
        return secure;
    }

    /**
     * @return the host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the request path
     */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return (transport == Transport.WEBSOCKET ? (secure ? "wss" : "ws") : (secure ? "https" : "http")) +
            "://" + host + ':' + port + path;
    }
}
