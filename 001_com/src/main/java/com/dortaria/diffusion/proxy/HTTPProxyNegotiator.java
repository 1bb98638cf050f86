/*
 * Connects to the proxy, writes a CONNECT request for the target host and port, and reads the
 * proxy's reply headers to decide the outcome. A 200 status hands back the still-open channel as
 * the tunnel. A first 407 is passed to the challenge handler, and the headers it returns are added
 * to a second request on a fresh connection. Any other status, a second 407 or a null answer ends
 * in a ConnectionException. The object holds only configuration, so each call opens and owns its
 * own channels.
 */
package com.dortaria.diffusion.proxy;

import com.dortaria.diffusion.client.session.proxy.HTTPProxyAuthentication;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProxyConnector;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Opens a tunnel to a server through an HTTP proxy with a {@code CONNECT} request, answering a
 * {@code 407} challenge with the session's challenge handler.
 */
@Immutable
public final class HTTPProxyNegotiator implements ProxyConnector {

    /**
     * Upper bound in bytes on the reply headers; a reply that fills this buffer without reaching
     * the closing blank line is rejected.
     */
    private static final int MAXIMUM_RESPONSE_SIZE = 16384;

    private final String proxyHost;
    private final int proxyPort;
    private final HTTPProxyAuthentication.ChallengeHandler challengeHandler;
    private final int timeout;
    private final int outputBufferSize;
    private final int inputBufferSize;

    /**
     * Constructor.
     *
     * @param proxyHost the proxy host
     * @param proxyPort the proxy port
     * @param challengeHandler answers the proxy's authentication challenges
     * @param timeout the connection and read timeout in milliseconds
     * @param outputBufferSize the socket send buffer size
     * @param inputBufferSize the socket receive buffer size
     */
    public HTTPProxyNegotiator(
        String proxyHost,
        int proxyPort,
        HTTPProxyAuthentication.ChallengeHandler challengeHandler,
        int timeout,
        int outputBufferSize,
        int inputBufferSize) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.challengeHandler = challengeHandler;
        this.timeout = timeout;
        this.outputBufferSize = outputBufferSize;
        this.inputBufferSize = inputBufferSize;
    }

    @Override
    public SocketChannel sendConnectRequest(String host, int port) throws ConnectionException {
        Map<String, String> extraHeaders = Collections.emptyMap();
        boolean challenged = false;
        // Each pass opens a new connection. There are at most two passes, because a second 407 is
        // refused once challenged is set.
        for (;;) {
            final SocketChannel channel = open();
            try {
                final Response response = connect(channel, host, port, extraHeaders);
                if (response.status == 200) {
                    return channel;
                }
                // A non-200 reply means the channel cannot carry the tunnel, so it is closed
                // before any retry is decided.
                channel.close();
                if (response.status != 407 || challenged) {
                    throw new ConnectionException("Proxy " + this + " refused tunnel: " + response.statusLine);
                }
                // The handler sees the lower-cased reply headers, such as a proxy-authenticate
                // entry, and returns the headers to send on the next attempt.
                final Map<String, String> answer = challengeHandler.respond(response.headers);
                if (answer == null) {
                    throw new ConnectionException("Proxy " + this + " requires authentication");
                }
                extraHeaders = answer;
                challenged = true;
            }
            catch (IOException e) {
                IOUtils.closeQuietly(channel);
                if (e instanceof ConnectionException) {
                    throw (ConnectionException) e;
                }
                throw new ConnectionException("Failed to connect through proxy " + this, e);
            }
        }
    }

    private SocketChannel open() throws ConnectionException {
        try {
            final SocketChannel channel = SocketChannel.open();
            final Socket socket = channel.socket();
            // Buffer sizes are applied before connecting, so they are in force from the start of
            // the connection.
            socket.setSendBufferSize(outputBufferSize);
            socket.setReceiveBufferSize(inputBufferSize);
            // The same timeout bounds both the connect below and the blocking reads of the reply.
            socket.setSoTimeout(timeout);
            socket.connect(new InetSocketAddress(proxyHost, proxyPort), timeout);
            return channel;
        }
        catch (IOException e) {
            throw new ConnectionException("Failed to connect to proxy " + this, e);
        }
    }

    private static Response connect(
        SocketChannel channel,
        String host,
        int port,
        Map<String, String> extraHeaders) throws IOException {
        final StringBuilder request = new StringBuilder()
            .append("CONNECT ").append(host).append(':').append(port).append(" HTTP/1.1\r\n")
            .append("Host: ").append(host).append(':').append(port).append("\r\n");
        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        request.append("\r\n");
        // ISO-8859-1 writes one byte per character of the request line and headers.
        channel.socket().getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));

        // Read byte by byte so that nothing after the response headers is consumed.
        final ByteBuffer text = ByteBuffer.allocate(MAXIMUM_RESPONSE_SIZE);
        final InputStream in = channel.socket().getInputStream();
        while (!endsWithBlankLine(text)) {
            final int b = in.read();
            // The loop checks for the blank line before reading, so a reply whose blank line ends
            // exactly at byte 16384 is accepted. Only reading one more byte into a full buffer, or
            // reaching end of stream, fails.
            if (b == -1 || !text.hasRemaining()) {
                throw new ConnectionException("Invalid response from proxy");
            }
            text.put((byte) b);
        }
        return Response.parse(new String(text.array(), 0, text.position(), StandardCharsets.ISO_8859_1));
    }

    /**
     * True when the last four bytes read are CR LF CR LF, the blank line that ends HTTP headers;
     * fewer than four bytes is never a match.
     */
    private static boolean endsWithBlankLine(ByteBuffer text) {
        final int n = text.position();
        final byte[] a = text.array();
        return n >= 4 && a[n - 4] == '\r' && a[n - 3] == '\n' && a[n - 2] == '\r' && a[n - 1] == '\n';
    }

    @Override
    public String toString() {
        // Appears in error messages as the proxy's host:port.
        return proxyHost + ':' + proxyPort;
    }

    /**
     * The status and headers of the proxy's response; header names are lower case.
     */
    private static final class Response {
        private final String statusLine;
        private final int status;
        private final Map<String, String> headers;

        private Response(String statusLine, int status, Map<String, String> headers) {
            this.statusLine = statusLine;
            this.status = status;
            this.headers = headers;
        }

        static Response parse(String text) throws ConnectionException {
            final String[] lines = text.split("\r\n");
            // For example, "HTTP/1.1 407 Proxy Authentication Required" gives status[1] = "407". A
            // first line without an HTTP/ prefix or a second token is rejected.
            final String[] status = lines[0].split(" ");
            if (status.length < 2 || !status[0].startsWith("HTTP/")) {
                throw new ConnectionException("Invalid response from proxy: " + lines[0]);
            }
            final Map<String, String> headers = new HashMap<>();
            // Lines with no colon, or starting with one, are skipped; a repeated header name keeps
            // only its last value.
            for (int i = 1; i < lines.length; ++i) {
                final int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(
                        lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        lines[i].substring(colon + 1).trim());
                }
            }
            try {
                // A non-numeric code such as "HTTP/1.1 abc" ends in the same exception as a
                // malformed status line.
                return new Response(lines[0], Integer.parseInt(status[1]), headers);
            }
            catch (NumberFormatException e) {
                throw new ConnectionException("Invalid response from proxy: " + lines[0]);
            }
        }
    }
}
