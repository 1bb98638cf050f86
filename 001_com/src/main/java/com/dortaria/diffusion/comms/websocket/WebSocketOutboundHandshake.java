/*
 * Builds and checks the WebSocket upgrade handshake that opens a connect, reconnect or reverse
 * connection to a server. sendConnectRequest, sendReconnectRequest and sendReverseConnectRequest
 * each hand their request and a matching formatter to sendRequest. sendRequest writes the GET
 * line, the upgrade, host, version and key headers and then the request-specific headers, and
 * sends them all in a single write. Fanout client connections also repeat the connection details
 * as query parameters on the path. processResponse checks the 101 status and the
 * Sec-WebSocket-Accept value, which is derived from the random key this instance created, and then
 * decodes the connection response through a WebSocket frame deserialiser.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponseDeserialiser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;

import net.jcip.annotations.Immutable;

/**
 * Outbound handshake for WebSocket connections.
 */
@Immutable
public final class WebSocketOutboundHandshake extends AbstractHTTPOutboundHandshake {
    private static final byte[] GET_BYTES = CharsetUtils.stringToASCII("GET ");

    /**
     * The factory.
     */
    public static final OutboundHandshakeFactory FACTORY =
            (serverDetails, maximumMessageSize, backgroundThreadPool) -> new WebSocketOutboundHandshake(
                    serverDetails,
                    backgroundThreadPool,
                    maximumMessageSize);

    /**
     * The formatters hold no fields, so one shared instance of each serves every handshake and
     * every thread.
     */
    private static final RequestFormatter<ConnectionRequest> CONNECTION_FORMATTER = new ConnectionFormatter();
    private static final RequestFormatter<ReconnectionRequest> RECONNECTION_FORMATTER = new ReconnectionFormatter();
    private static final RequestFormatter<ReverseConnectionRequest> REVERSE_CONNECTION_FORMATTER =
            new ReverseConnectionFormatter();

    /**
     * Builds a new WebSocketFrameCodec on each call, so decoding keeps no frame state between
     * handshakes.
     */
    private final ByteBufferDeserialiser responseDeserialiser;
    /**
     * Base64 of 16 random bytes, fixed for the life of this instance; both the request header and
     * the expected accept value are derived from it.
     */
    private final String requestKey;

    WebSocketOutboundHandshake(
            ServerDetails serverDetails,
            ScheduledExecutorService backgroundThreadPool,
            int maxMessageSize) {
        super(serverDetails, backgroundThreadPool);

        responseDeserialiser = bb ->
                new WebSocketFrameCodec(
                        new ConnectionResponseDeserialiser(),
                        maxMessageSize,
                        true)
                        .readFrame(bb, null);

        // 16 bytes encode to 24 Base64 characters, the last two being '=' padding.
        final byte[] r = new byte[16];
        ThreadLocalRandom.current().nextBytes(r);
        requestKey = Base64.encode(r);
    }

    /**
     * Sends the GET request to the server.
     *
     * @param <T> The type of the request
     * @param channel the channel to send to
     * @param requestFormatter the formatter for the request fields
     * @param request the request details
     * @throws IOException if there is a problem sending the request
     */
    private <T> void sendRequest(
            ByteSink channel,
            RequestFormatter<T> requestFormatter,
            T request)
            throws IOException {

        // Whatever buffer this returns, the request is fully built in it first and only its final
        // length is used to size the outgoing ByteBuffer.
        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();

        final ServerDetails serverDetails = getServerDetails();
        out.write(GET_BYTES);
        URIEncoder.percentEncodePath(serverDetails.getPath(), out);

        // The connection type is read through a cast to ConnectOrReconnectRequest, so a request
        // that is not of that type raises ClassCastException here before anything is sent.
        final InternalConnectionType connectionType =
                ((ConnectOrReconnectRequest) request).getConnectionType();

        // Only fanout client connections get a query string, and they still receive the full
        // header block below. For any other type the path is followed directly by the HTTP
        // version.
        if (connectionType.equals(InternalConnectionType.WEBSOCKET_FANOUT_CLIENT)) {
            out.write('?');
            requestFormatter.addToParameters(out, request);
        }

        // Request line, Upgrade and Connection headers come first, before any header that depends
        // on server details.
        out.write(HTTPConstants.HTTP_VERSION_CRLF_BYTES);
        out.write(WebSocketConstants.UPGRADE_CRLF_BYTES);
        out.write(WebSocketConstants.CONNECTION_CRLF_BYTES);

        // Host header value is the percent-encoded host, a colon and the decimal port; for example
        // host "localhost" and port 8080 give "localhost:8080".
        final String host = serverDetails.getHost();
        final int port = serverDetails.getPort();
        out.write(HTTPConstants.HOST_BYTES);
        URIEncoder.percentEncode(host, out);
        out.write(':');
        FastEncoder.utf8Encode(Integer.toString(port), out);
        out.write(HTTPConstants.CRLF);

        out.write(WebSocketConstants.SEC_WEBSOCKET_VERSION_HEADER_BYTES);
        out.write(HTTPConstants.CRLF);

        // The same requestKey is hashed later in expectedResponseKey, so the response can only be
        // accepted if it answers this key.
        out.write(WebSocketConstants.SEC_WEBSOCKET_KEY_BYTES);
        FastEncoder.utf8Encode(requestKey, out);
        out.write(HTTPConstants.CRLF);

        // Formatter headers follow the fixed WebSocket headers, and for fanout clients they
        // duplicate what addToParameters put in the query.
        requestFormatter.addToHeaders(out, request);

        // A bare CRLF ends the header block; the server reads nothing past it as part of this
        // request.
        out.write(HTTPConstants.CRLF);

        // The buffer is allocated at exactly the request length, so copyTo fills it completely and
        // flip resets the position to 0 with the limit at that length.
        final ByteBuffer bb = ByteBuffer.allocate(out.length());
        out.copyTo(bb);
        bb.flip();
        channel.write(bb, getServerDetails().getWriteTimeout());
    }

    @Override
    protected void sendConnectRequest(ByteSink channel, ConnectionRequest request) throws IOException {
        sendRequest(channel, CONNECTION_FORMATTER, request);
    }

    @Override
    protected void sendReconnectRequest(ByteSink channel, ReconnectionRequest request) throws IOException {
        sendRequest(channel, RECONNECTION_FORMATTER, request);
    }

    @Override
    protected void sendReverseConnectRequest(ByteSink channel, ReverseConnectionRequest request) throws IOException {
        sendRequest(channel, REVERSE_CONNECTION_FORMATTER, request);
    }

    /**
     * Writes "&key=value" with the value ASCII-encoded and not percent-encoded, so it is only used
     * for values such as numbers and type strings.
     */
    private static void encodeParameter(OutputStream out, byte[] key, String value) throws IOException {
        out.write('&');
        out.write(key);
        out.write('=');
        FastEncoder.asciiEncode(value, out);
    }

    /**
     * Integers are written in decimal, so a reconnection timeout of 5000 appears as "&key=5000".
     */
    private static void encodeParameter(OutputStream out, byte[] key, int value) throws IOException {
        encodeParameter(out, key, Integer.toString(value));
    }

    /**
     * Same layout as encodeParameter, but the value is percent-encoded, so principals, tokens and
     * UUIDs may contain characters that are reserved in a URI.
     */
    private static void percentEncodeParameter(OutputStream out, byte[] key, String value) throws IOException {
        out.write('&');
        out.write(key);
        out.write('=');
        URIEncoder.percentEncode(value, out);
    }

    /**
     * Writes the protocol version, connection type and capabilities as three headers in that
     * order, shared by all three formatters.
     */
    private static void encodeConnectionInfo(
            OutputStream out, ProtocolVersion protocolVersion, InternalConnectionType connectionType,
            ConnectionCapabilities capabilities)
            throws IOException {
        encodeHeader(out, HTTPConstants.VERSION_HEADER_BYTES, protocolVersion.asByte());
        encodeHeader(out, HTTPConstants.TYPE_HEADER_BYTES, connectionType.getHeaderValue());
        encodeHeader(out, HTTPConstants.CAPABILITIES_HEADER_BYTES, capabilities.asByte());
    }

    /**
     * The version is written without a leading '&' because it is the first parameter after the '?'
     * written by sendRequest; type and capabilities then follow as "&key=value" pairs.
     */
    private static void encodeConnectionInfoToParameters(
            OutputStream out, ProtocolVersion protocolVersion, InternalConnectionType connectionType,
            ConnectionCapabilities capabilities)
            throws IOException {
        out.write(HTTPConstants.VERSION_HEADER_BYTES);
        out.write('=');
        out.write(CharsetUtils.stringToASCII(Byte.toString(protocolVersion.asByte())));
        encodeParameter(out, HTTPConstants.TYPE_HEADER_BYTES, connectionType.getHeaderValue());
        encodeParameter(out, HTTPConstants.CAPABILITIES_HEADER_BYTES, capabilities.asByte());
    }

    /**
     * Interface to allow common code for different types of requests to
     * fill in specific details.
     *
     * @param <T> The type of request this formats
     */
    private interface RequestFormatter<T> {
        /**
         * Called only for fanout client connections, straight after the '?' on the request path.
         */
        void addToParameters(OutputStream out, T request) throws IOException;

        /**
         * Called for every request type, after the fixed WebSocket headers and before the
         * terminating CRLF.
         */
        void addToHeaders(OutputStream out, T request) throws IOException;
    }

    /**
     * Logic for formatting a connection request.
     */
    private static final class ConnectionFormatter implements RequestFormatter<ConnectionRequest> {
        /**
         * Query form of a connect request; unlike addToHeaders it carries no session properties.
         */
        @Override
        public void addToParameters(OutputStream out, ConnectionRequest request) throws IOException {
            encodeConnectionInfoToParameters(
                    out, request.getProtocolVersion(), request.getConnectionType(), request.getCapabilities());
            percentEncodeParameter(out, HTTPConstants.PRINCIPAL_HEADER_BYTES, request.getPrincipal());

            // The password parameter is omitted entirely when the credentials type is NONE, rather
            // than being sent empty.
            if (request.getCredentials().getType() != Credentials.Type.NONE) {
                percentEncodeParameter(
                        out,
                        HTTPConstants.PASSWORD_HEADER_BYTES,
                        Protocol4CredentialsTunnel.INSTANCE.encodeAsString(request.getCredentials()));
            }

            encodeParameter(out, HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES, request.getReconnectionTimeout());

            // The server UUID parameter is sent only when the request has one; null means no
            // parameter at all.
            final String serverUUID = request.getServerUUID();
            if (serverUUID != null) {
                percentEncodeParameter(out, HTTPConstants.SERVER_UUID_HEADER_BYTES, serverUUID);
            }
        }

        /**
         * Header form of a connect request; it also carries the proposed session properties when
         * there are any.
         */
        @Override
        public void addToHeaders(OutputStream out, ConnectionRequest request) throws IOException {
            encodeConnectionInfo(
                    out, request.getProtocolVersion(), request.getConnectionType(), request.getCapabilities());
            percentEncodeHeader(out, HTTPConstants.PRINCIPAL_HEADER_BYTES, request.getPrincipal());

            if (request.getCredentials().getType() != Credentials.Type.NONE) {
                encodeHeader(
                        out,
                        HTTPConstants.PASSWORD_HEADER_BYTES,
                        Protocol4CredentialsTunnel.INSTANCE.encodeAsString(request.getCredentials()));
            }

            // An empty property map adds no header; otherwise the map is flattened to a single
            // string by PropertyUtils.mapToString and percent-encoded.
            final Map<String, String> sessionProperties = request.getProposedSessionProperties();
            if (!sessionProperties.isEmpty()) {
                percentEncodeHeader(
                        out, HTTPConstants.SESSION_PROPERTIES_HEADER_BYTES, PropertyUtils.mapToString(sessionProperties));
            }

            encodeHeader(out, HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES, request.getReconnectionTimeout());

            final String serverUUID = request.getServerUUID();
            if (serverUUID != null) {
                percentEncodeHeader(out, HTTPConstants.SERVER_UUID_HEADER_BYTES, serverUUID);
            }
        }
    }

    /**
     * Logic for formatting a reconnection request.
     */
    private static final class ReconnectionFormatter implements RequestFormatter<ReconnectionRequest> {
        /**
         * Query form of a reconnection: connection info, the session token and the two sequence
         * numbers the server uses to resume the session.
         */
        @Override
        public void addToParameters(OutputStream out, ReconnectionRequest request) throws IOException {
            encodeConnectionInfoToParameters(
                    out, request.getProtocolVersion(), request.getConnectionType(), request.getCapabilities());
            // The token is sent in its toString form and percent-encoded, while the headers path
            // uses encodeSessionToken instead.
            percentEncodeParameter(out, HTTPConstants.SESSION_TOKEN_HEADER_BYTES, request.getToken().toString());
            encodeParameter(
                    out, HTTPConstants.AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES, request.availableClientSequence());
            encodeParameter(
                    out, HTTPConstants.LAST_SERVER_SEQUENCE_HEADER_BYTES, request.lastServerSequence());
        }

        /**
         * Header form of a reconnection, holding the same values as addToParameters in the same
         * order.
         */
        @Override
        public void addToHeaders(OutputStream out, ReconnectionRequest request) throws IOException {
            encodeConnectionInfo(
                    out, request.getProtocolVersion(), request.getConnectionType(), request.getCapabilities());
            encodeSessionToken(out, request.getToken());
            encodeHeader(
                    out, HTTPConstants.AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES, request.availableClientSequence());
            encodeHeader(
                    out, HTTPConstants.LAST_SERVER_SEQUENCE_HEADER_BYTES, request.lastServerSequence());
        }
    }

    /**
     * Logic for formatting a reverse connection request.
     */
    private static final class ReverseConnectionFormatter implements RequestFormatter<ReverseConnectionRequest> {
        /**
         * Throws UnsupportedOperationException, so a reverse request whose connection type is the
         * fanout client type fails in sendRequest before anything is written to the channel.
         */
        @Override
        public void addToParameters(OutputStream out, ReverseConnectionRequest baseRequest) throws IOException {
            throw new UnsupportedOperationException("Parameters not supported for reverse connections");
        }

        @Override
        public void addToHeaders(OutputStream out, ReverseConnectionRequest request) throws IOException {
            encodeConnectionInfo(
                    out, request.getProtocolVersion(), request.getConnectionType(), request.getCapabilities());
            // Unlike the connect path, the server UUID here is written without a null check.
            percentEncodeHeader(out, HTTPConstants.REMOTE_SERVER_HEADER_BYTES, request.getRemoteServerName());
            // Reverse connections always send a reconnection timeout of zero.
            encodeHeader(out, HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES, 0);
            percentEncodeHeader(out, HTTPConstants.REVERSE_REQUEST_ID_HEADER_BYTES, request.getRequestId());
            percentEncodeHeader(out, HTTPConstants.SERVER_UUID_HEADER_BYTES, request.getServerUUID());
        }
    }

    /**
     * Appends the fixed GUID defined by the WebSocket handshake to requestKey, hashes it with
     * SHA-1 and Base64-encodes the 20-byte digest. digest() resets the MessageDigest, so the
     * instance returned by HTTP_SHA1 can be reused.
     */
    private String expectedResponseKey() {
        final MessageDigest messageDigest = WebSocketConstants.HTTP_SHA1.get();

        final String concatenated = requestKey + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
        messageDigest.update(CharsetUtils.stringToASCII(concatenated));
        return Base64.encode(messageDigest.digest());
    }

    @Override
    protected ConnectionResponse processResponse(NetworkChannel channel, ByteBuffer initialBuffer) throws IOException {
        // The headers are read from the channel starting with any bytes already in initialBuffer;
        // bytes after them are left for readConnectionResponse.
        final HTTPHeaders headers = readHttpHeaders(channel, initialBuffer);
        final String status = headers.getFirstLine();
        // The whole status line must match, ignoring case only, so any other status, including
        // another 1xx or 2xx, fails the handshake.
        if (!status.equalsIgnoreCase("HTTP/1.1 101 Switching Protocols")) {
            throw new ConnectionException("Response is not HTTP/1.1 101 Switching Protocols - " + status);
        }

        final String acceptValue = headers.find("Sec-WebSocket-Accept");
        // A missing header gives null, which never equals the computed key, so the exception
        // message then ends in "null".
        if (!expectedResponseKey().equals(acceptValue)) {
            throw new ConnectionException("Invalid websocket security key: " + acceptValue);
        }

        // Only after both checks is the connection response decoded, via responseDeserialiser,
        // from the data that follows the headers.
        return readConnectionResponse(channel, initialBuffer, responseDeserialiser);
    }
}
