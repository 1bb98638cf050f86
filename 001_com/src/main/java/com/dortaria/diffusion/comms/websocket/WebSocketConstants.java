package com.dortaria.diffusion.comms.websocket;

import static com.dortaria.diffusion.utils.CharsetUtils.stringToASCII;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Constants for handling the WebSocket protocol.
 */
public final class WebSocketConstants {

    /**
     * Holder for constants only; never instantiated.
     */
    private WebSocketConstants() {
    }

    /**
     * Per-thread {@link MessageDigest} for SHA1.
     */
    public static final FastThreadLocal<MessageDigest>
        HTTP_SHA1 = FastThreadLocal.withInitial(() -> {
            // MessageDigest keeps internal state between update and digest calls and is not safe
            // to share across threads. Each thread therefore gets its own instance instead of
            // synchronising on one. Because an instance stays with its thread and is reused, every
            // use must end with digest(), which resets it, or leftover input corrupts the next
            // hash.
            try {
                // RFC 6455 uses SHA-1 to derive the Sec-WebSocket-Accept value from the client key
                // and WEBSOCKET_GUID. Any other algorithm here would produce accept values clients
                // reject.
                return MessageDigest.getInstance("SHA1");
            }
            catch (final NoSuchAlgorithmException e) {
                // Without this digest no WebSocket handshake can be answered, so its absence is
                // treated as fatal. It surfaces as an Error rather than a checked exception that
                // every caller would have to handle.
                throw new ExceptionInInitializerError(e);
            }
        });

    /**
     * Generic HTTP 101 Switching Protocols header for WebSocket connections.
     */
    public static final String WEB_SOCKET_HTTP_RESPONSE_V10 =
        "HTTP/1.1 101 Switching Protocols";

    /**
     * As {@link #WEB_SOCKET_HTTP_RESPONSE_V10} but as bytes and terminated by
     * a carriage return and newline.
     */
    public static final byte[]
        WEB_SOCKET_HTTP_RESPONSE_V10_CRLF_BYTES = stringToASCII(
            WEB_SOCKET_HTTP_RESPONSE_V10 + "\r\n");

    /**
     * Upgrade header value bytes with terminating CRLF.
     */
    public static final byte[] UPGRADE_CRLF_BYTES = stringToASCII(
        "Upgrade: WebSocket\r\n");

    /**
     * Connection header value bytes with an Upgrade value and terminating
     * CRLF.
     */
    public static final byte[] CONNECTION_CRLF_BYTES = stringToASCII(
        "Connection: Upgrade\r\n");

    /**
     * WebSocket version header value bytes with an RFC6455 value (13) without
     * terminating CRLF.
     */
    public static final byte[] SEC_WEBSOCKET_VERSION_HEADER_BYTES =
            stringToASCII("Sec-WebSocket-Version: 13");

    /**
     * Header indicating the origin of the web page that initiated the
     * WebSocket.
     */
    public static final byte[] SEC_WEBSOCKET_ORIGIN_BYTES =
            stringToASCII("Sec-WebSocket-Origin: ");

    /**
     * The Sec-WebSocket-Accept header value.
     */
    public static final String WEBSOCKET_ACCEPT = "Sec-WebSocket-Accept";

    /**
     * The Sec-WebSocket-Accept header bytes including ":" and single space
     * that precedes any value.
     */
    public static final byte[] WEBSOCKET_ACCEPT_BYTES =
            stringToASCII(WEBSOCKET_ACCEPT + ": ");

    /**
     * The Sec-WebSocket-Key header bytes including ":" and single space
     * that precedes any value.
     */
    public static final byte[] SEC_WEBSOCKET_KEY_BYTES =
            stringToASCII("Sec-WebSocket-Key: ");

    /**
     * Globally Unique Identifier defined in RFC 6455.
     */
    public static final String WEBSOCKET_GUID =
            "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    /**
     * {@link #WEBSOCKET_GUID} as bytes.
     */
    public static final byte[] WEBSOCKET_GUID_BYTES = stringToASCII(
        WEBSOCKET_GUID);

    /**
     * The lower-case HTTP upgrade header.
     */
    public static final String UPGRADE_HEADER = "upgrade";

    /**
     * The lower-case HTTP origin header.
     */
    public static final String ORIGIN_HEADER = "origin";

    /**
     * The value of the HTTP upgrade header to initiate the WebSocket upgrade.
     */
    public static final String UPGRADE_HEADER_VALUE = "WebSocket";

    /**
     * The lower-case key header.
     */
    public static final String SEC_WEBSOCKET_KEY = "sec-websocket-key";

    /**
     * The lower-case web socket version header.
     */
    public static final String SEC_WEBSOCKET_VERSION =
        "sec-websocket-version";

    /**
     * The lower-case WebSocket protocol header.
     */
    public static final String WEBSOCKET_PROTOCOL_HEADER =
            "sec-websocket-protocol";

    /**
     * The size field for larger payloads.
     */
    public static final byte PAYLOAD_LENGTH_SIZE8 = 0x7F;

    /**
     * The size field for smaller payloads.
     */
    public static final byte PAYLOAD_LENGTH_SIZE2 = 0x7E;

    /**
     * Close frame opcode.
     */
    public static final byte CLOSE_OPCODE = 0x08;

    /**
     * Ping frame opcode.
     */
    public static final byte PING_OPCODE = 0x09;

    /**
     * Pong frame opcode.
     */
    public static final byte PONG_OPCODE = 0x0A;

    /**
     * Continuation frame opcode.
     */
    public static final byte CONTINUATION_OPCODE = 0x00;

    /**
     * Text frame opcode.
     */
    public static final byte TEXT_FRAME_OPCODE = 0x01;

    /**
     * Binary frame opcode.
     */
    public static final byte  BINARY_FRAME_OPCODE = 0x02;

    /**
     * In WebSockets, a byte with the most significant bit set means that
     * the payload is masked.
     */
    public static final byte MASK_FLAG = (byte) 0x80;

    /**
     * In WebSockets, the most significant bit of the first byte indicates
     * the final frame (FIN) in the message.
     */
    public static final byte FIN_FLAG = (byte) 0x80;

    /**
     * High bit set, opcode 0x02 => expecting 10000010 in the first byte of
     * the header.
     */
    public static final byte BINARY_FRAME_PREFIX =
            FIN_FLAG | BINARY_FRAME_OPCODE;
}
