/*
 * Stand-in for the publish/subscribe server: one client connection and its session. It is not
 * the real server.
 */
package com.dortaria.diffusion.stub.server;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponseDeserialiser;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.comms.websocket.WebSocketConstants;
import com.dortaria.diffusion.comms.websocket.WebSocketFrameCodec;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPHeaders;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser.DeserialisationResult;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.messagechannel.ws.WebSocketMessageDeserialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.utils.Base64;
import com.dortaria.diffusion.utils.CharsetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the server side of one client connection: answers the websocket upgrade and the
 * connection request, then reads service messages on its own thread and writes outbound messages
 * from a queue on a second thread.
 */
@ThreadSafe
public final class ServerConnection implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConnection.class);

    /**
     * The largest frame accepted from a client.
     */
    private static final int MAXIMUM_MESSAGE_SIZE = 32 * 1024 * 1024;

    private static final Object CLOSED_BY_PEER = new Object();
    private static final Message STOP_WRITER = CloseRequestMessage.INSTANCE;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Socket socket;
    private final ServerState state;
    private final WebSocketFrameCodec codec =
        new WebSocketFrameCodec(new WebSocketMessageDeserialiser(MessageParser.STANDARD),
            MAXIMUM_MESSAGE_SIZE, false);
    private final BlockingQueue<Message> outbound = new LinkedBlockingQueue<>();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicLong nextConversation = new AtomicLong(1);
    private final Map<Long, PendingResponse> pending = new ConcurrentHashMap<>();
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    private volatile ConnectionInfo connectionInfo;
    private volatile String principal = "";
    private volatile InternalSessionId sessionId;

    ServerConnection(Socket socket, ServerState state) {
        this.socket = socket;
        this.state = state;
    }

    /**
     * @return the protocol version agreed with the client
     */
    public ProtocolVersion getProtocolVersion() {
        return connectionInfo.getProtocolVersion();
    }

    /**
     * @return the client type
     */
    public ClientType getClientType() {
        return connectionInfo.getConnectionType().getClientType();
    }

    /**
     * @return the principal the session authenticated as
     */
    public String getPrincipal() {
        return principal;
    }

    void setPrincipal(String principal) {
        this.principal = principal;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the session properties, mutable
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * @return true once the connection is closed
     */
    public boolean isClosed() {
        return closed.get();
    }

    @Override
    public void run() {
        try {
            socket.setTcpNoDelay(true);
            final InputStream in = socket.getInputStream();
            final ByteBuffer initial = ByteBuffer.allocate(16 * 1024);
            if (!handshake(in, initial)) {
                return;
            }
            final Thread writer = new Thread(this::writeLoop, "pubsub-server-writer-" + sessionId);
            writer.setDaemon(true);
            writer.start();
            readLoop(in, initial);
        }
        catch (IOException e) {
            if (!closed.get()) {
                LOG.debug("Connection {} failed", this, e);
            }
        }
        catch (RuntimeException e) {
            LOG.warn("Connection {} failed", this, e);
        }
        finally {
            close();
        }
    }

    /**
     * Reads the upgrade request and answers it with the 101 response and the connection
     * response.
     *
     * @return true if a session was opened
     */
    private boolean handshake(InputStream in, ByteBuffer buffer) throws IOException {
        HTTPHeaders headers = null;
        while (headers == null) {
            if (!buffer.hasRemaining()) {
                throw new IOException("Upgrade request too large");
            }
            final int n = in.read(buffer.array(), buffer.position(), buffer.remaining());
            if (n < 0) {
                return false;
            }
            buffer.position(buffer.position() + n);
            buffer.flip();
            headers = HTTPHeaders.parseBuffer(buffer);
            if (headers == null) {
                buffer.position(buffer.limit());
                buffer.limit(buffer.capacity());
            }
        }
        // The client sends nothing more until it has the connection response. Whatever follows
        // the headers stays in the buffer for the frame reader.
        buffer.compact();

        final String requestLine = headers.getFirstLine();
        final Map<String, String> query = parseQuery(requestLine);
        final String key = headers.find(WebSocketConstants.SEC_WEBSOCKET_KEY);
        if (key == null) {
            writeAscii("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n");
            return false;
        }

        final String versionText = field(headers, query, HTTPConstants.VERSION_HEADER);
        final ProtocolVersion requested = versionText == null ?
            ProtocolVersion.CURRENT_VERSION : ProtocolVersion.fromASCII(versionText);
        final ProtocolVersion version = requested.isLaterThan(ProtocolVersion.CURRENT_VERSION) ?
            ProtocolVersion.CURRENT_VERSION : requested;
        final String typeText = field(headers, query, HTTPConstants.TYPE_HEADER);
        final InternalConnectionType type = typeText == null ?
            InternalConnectionType.WEBSOCKET_JAVA_CLIENT : InternalConnectionType.byHeader(typeText);
        final String capabilitiesText = field(headers, query, HTTPConstants.CAPABILITIES_HEADER);
        final ConnectionCapabilities capabilities = capabilitiesText == null ?
            ConnectionCapabilities.NO_CAPABILITIES : ConnectionCapabilities.fromByte(Byte.parseByte(capabilitiesText));
        connectionInfo = new ConnectionInfo(
            type == null ? InternalConnectionType.WEBSOCKET_JAVA_CLIENT : type,
            capabilities,
            version,
            MAXIMUM_MESSAGE_SIZE);

        writeAscii(WebSocketConstants.WEB_SOCKET_HTTP_RESPONSE_V10 + "\r\n" +
            "Upgrade: WebSocket\r\n" +
            "Connection: Upgrade\r\n" +
            WebSocketConstants.WEBSOCKET_ACCEPT + ": " + acceptKey(key) + "\r\n\r\n");

        if (headers.find(HTTPConstants.SESSION_TOKEN_HEADER) != null ||
            query.containsKey(HTTPConstants.SESSION_TOKEN_HEADER)) {
            // Sessions are not kept once their connection goes, so there is nothing to resume.
            writeConnectionResponse(new ConnectionResponse(ResponseCode.UNKNOWN_SESSION, version));
            return false;
        }

        final String user = percentDecode(field(headers, query, HTTPConstants.PRINCIPAL_HEADER));
        final String passwordText = headers.find(HTTPConstants.PASSWORD_HEADER) != null ?
            headers.find(HTTPConstants.PASSWORD_HEADER) :
            percentDecode(query.get(HTTPConstants.PASSWORD_HEADER));
        final Credentials credentials = Protocol4CredentialsTunnel.INSTANCE.decode(passwordText);
        final Map<String, String> proposed =
            PropertyText.parseMap(percentDecode(headers.find(HTTPConstants.SESSION_PROPERTIES_HEADER)));
        final Map<String, String> granted = state.authenticate(user, credentials, proposed);
        if (granted == null) {
            LOG.info("Refused connection for principal '{}'", user);
            writeConnectionResponse(new ConnectionResponse(ResponseCode.AUTHENTICATION_FAILED, version));
            return false;
        }
        principal = user == null ? "" : user;

        properties.putAll(state.initialProperties(this, proposed));
        properties.putAll(granted);

        sessionId = state.newSessionId();
        final byte[] token = new byte[24];
        RANDOM.nextBytes(token);
        // Opened before the client hears of it, so other sessions can name it as soon as it can
        state.sessionOpened(this);
        writeConnectionResponse(new ConnectionResponse(
            ResponseCode.OK,
            version,
            sessionId,
            new SessionToken(IBytes.toIBytes(token)),
            state.getPingPeriod(),
            0));
        return true;
    }

    private static String field(HTTPHeaders headers, Map<String, String> query, String name) {
        final String value = headers.find(name);
        return value != null ? value : query.get(name);
    }

    private static Map<String, String> parseQuery(String requestLine) {
        final String[] parts = requestLine.split(" ");
        if (parts.length < 2 || parts[1].indexOf('?') < 0) {
            return Collections.emptyMap();
        }
        final Map<String, String> result = new HashMap<>();
        for (String pair : parts[1].substring(parts[1].indexOf('?') + 1).split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return result;
    }

    /**
     * Decodes a percent-encoded field, if present.
     */
    private static String percentDecode(String text) {
        return text == null ? null : URIEncoder.percentDecode(text);
    }

    private static String acceptKey(String key) {
        final MessageDigest digest = WebSocketConstants.HTTP_SHA1.get();
        digest.update(CharsetUtils.stringToASCII(key.trim() + WebSocketConstants.WEBSOCKET_GUID));
        return Base64.encode(digest.digest());
    }

    private void writeAscii(String text) throws IOException {
        final OutputStream out = socket.getOutputStream();
        out.write(CharsetUtils.stringToASCII(text));
        out.flush();
    }

    private void writeConnectionResponse(ConnectionResponse response) throws IOException {
        final byte[] payload = ConnectionResponseDeserialiser.toBytes(response);
        final RawPayloadMessage message = new RawPayloadMessage(payload);
        final ByteBuffer frame = ByteBuffer.allocate(codec.wsFrameLength(payload.length));
        codec.writeFrame(connectionInfo, message, payload.length, frame);
        frame.flip();
        final OutputStream out = socket.getOutputStream();
        out.write(frame.array(), 0, frame.limit());
        out.flush();
    }

    private void readLoop(InputStream in, ByteBuffer initial) throws IOException {
        ByteBuffer buffer = initial;
        // Between passes the buffer is in write mode: its position is the count of bytes held.
        boolean needRead = buffer.position() == 0;
        for (;;) {
            if (needRead) {
                if (!buffer.hasRemaining()) {
                    final ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() * 2);
                    buffer.flip();
                    bigger.put(buffer);
                    buffer = bigger;
                }
                final int n = in.read(buffer.array(), buffer.position(), buffer.remaining());
                if (n < 0) {
                    return;
                }
                buffer.position(buffer.position() + n);
            }
            needRead = true;
            buffer.flip();
            for (;;) {
                if (!buffer.hasRemaining()) {
                    buffer.clear();
                    break;
                }
                final Object result = codec.readFrame(buffer, code -> CLOSED_BY_PEER);
                if (result == CLOSED_BY_PEER) {
                    return;
                }
                final DeserialisationResult kind = DeserialisationResult.decode(result);
                if (kind == DeserialisationResult.INSUFFICIENT_DATA) {
                    // The codec has compacted the partial frame; the buffer is in write mode.
                    break;
                }
                if (kind == DeserialisationResult.DESERIALISED &&
                    !onMessage(DeserialisationResult.deserialisedValue(result))) {
                    return;
                }
            }
        }
    }

    /**
     * @return false to stop reading
     */
    private boolean onMessage(Message message) {
        if (message instanceof ServiceMessage) {
            state.getServices().onServiceMessage(this, (ServiceMessage) message);
            return true;
        }
        if (message == CloseRequestMessage.INSTANCE) {
            LOG.debug("{} requested close", this);
            return false;
        }
        LOG.warn("{} sent an unexpected message {}", this, message);
        return true;
    }

    private void writeLoop() {
        try {
            final OutputStream out = socket.getOutputStream();
            for (;;) {
                final Message message = outbound.take();
                if (message == STOP_WRITER) {
                    return;
                }
                final int size = message.size(connectionInfo) + 1;
                final ByteBuffer frame = ByteBuffer.allocate(codec.wsFrameLength(size));
                codec.writeFrame(connectionInfo, message, size, frame);
                frame.flip();
                out.write(frame.array(), 0, frame.limit());
                if (outbound.isEmpty()) {
                    out.flush();
                }
            }
        }
        catch (IOException e) {
            LOG.debug("Write to {} failed", this, e);
            close();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        finally {
            try {
                socket.close();
            }
            catch (IOException e) {
                // Already gone
            }
        }
    }

    /**
     * Queues a message for the client.
     *
     * @param message the message
     */
    public void send(Message message) {
        if (!closed.get()) {
            outbound.add(message);
        }
    }

    /**
     * Sends a request to the client and calls back with its response.
     *
     * @param request the request message factory, given the conversation id
     * @param callback receives the response or failure
     */
    public void sendRequest(RequestFactory request, PendingResponse callback) {
        final long cid = nextConversation.getAndIncrement();
        pending.put(cid, callback);
        final Message message;
        try {
            message = request.create(cid);
        }
        catch (IOException | RuntimeException e) {
            pending.remove(cid);
            callback.onError(ErrorReason.COMMUNICATION_FAILURE, String.valueOf(e));
            return;
        }
        if (closed.get()) {
            pending.remove(cid);
            callback.onError(ErrorReason.SESSION_CLOSED, "Session closed");
            return;
        }
        send(message);
    }

    /**
     * @param cid the conversation id of a request this server sent
     * @return its callback, removed, or null
     */
    PendingResponse takePending(long cid) {
        return pending.remove(cid);
    }

    /**
     * Closes the connection and ends the session.
     */
    public void close() {
        close(false);
    }

    /**
     * Ends the session as the server: the client is told, so that it does not try to reconnect,
     * and the connection closes once that is written.
     */
    void closeByServer() {
        close(true);
    }

    private void close(boolean tellClient) {
        if (closed.compareAndSet(false, true)) {
            outbound.clear();
            if (tellClient) {
                outbound.add(AbortNotificationMessage.INSTANCE);
            }
            outbound.add(STOP_WRITER);
            try {
                socket.shutdownInput();
            }
            catch (IOException e) {
                // Ignore
            }
            if (sessionId == null) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                    // Ignore
                }
            }
            else {
                state.sessionClosed(this);
            }
            for (Long cid : pending.keySet()) {
                final PendingResponse callback = pending.remove(cid);
                if (callback != null) {
                    callback.onError(ErrorReason.SESSION_CLOSED, "Session closed");
                }
            }
        }
    }

    @Override
    public String toString() {
        return "Session[" + sessionId + ", " + principal + "]";
    }

    /**
     * Builds a request message once its conversation id is known.
     */
    @FunctionalInterface
    public interface RequestFactory {
        /**
         * @param cid the conversation id
         * @return the message
         * @throws IOException if the request cannot be serialised
         */
        Message create(long cid) throws IOException;
    }

    /**
     * Receives the client's answer to a request the server sent.
     */
    public interface PendingResponse {
        /**
         * @param body the response body, positioned after the conversation id
         */
        void onResponse(InputStream body);

        /**
         * @param reason the error reason
         * @param description the description
         */
        void onError(ErrorReason reason, String description);
    }
}
