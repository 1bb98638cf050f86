/*
 * Builds and sends the HTTP POST request that opens or resumes a polling session, and reads the
 * server's reply. sendRequest writes a fixed sequence into a byte stream: the request line, then
 * the Host, Method, Type and Accept-Encoding headers, then the headers specific to the request
 * type, then Connection, then a blank line. One of two stateless formatters supplies the
 * request-specific headers, chosen by whether this is a connect or a reconnect. processResponse
 * reads the HTTP headers first and then deserialises the connection response. Reverse connections
 * are rejected.
 */
package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.OutboundHandshakeFactory;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.AbstractHTTPOutboundHandshake;
import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ConnectionRequest;
import com.dortaria.diffusion.comms.connection.request.Protocol4CredentialsTunnel;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.request.ReverseConnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponseDeserialiser;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.URIEncoder;
import com.dortaria.diffusion.io.ByteSink;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Handshakes new outbound connections using the HTTP protocol for all future
 * communication.
 */
public final class PollingClientOutboundHandshake extends AbstractHTTPOutboundHandshake {

  /**
   * Sent as-is on every request, including its trailing CRLF, so the server may compress replies
   * with deflate.
   */
  private static final byte[] ACCEPT_ENCODING_CRLF_BYTES = CharsetUtils.stringToASCII(
      "Accept-Encoding: deflate\r\n");

  /**
   * Open a POST request.
   */
  final static byte[] POST_BYTES = CharsetUtils.stringToASCII("POST ");

  /**
   * Separates the host from the port in the Host header.
   */
  final static byte COLON = ':';

  /**
   * A {@link OutboundHandshakeFactory} that generates
   * {@link PollingClientOutboundHandshake}s.
   */
  public static final OutboundHandshakeFactory FACTORY =
      (serverDetails, maximumMessageSize, backgroundThreadPool) ->
        new PollingClientOutboundHandshake(serverDetails, backgroundThreadPool);

  /**
   * Both formatters have no fields, so one static instance of each is shared by every handshake.
   */
  private static final RequestFormatter<ConnectionRequest> CONNECTION_FORMATTER = new ConnectionFormatter();

  private static final RequestFormatter<ReconnectionRequest> RECONNECTION_FORMATTER = new ReconnectionFormatter();

  private static final ByteBufferDeserialiser RESPONSE_DESERIALISER = new ConnectionResponseDeserialiser();

  /**
   * Constructor.
   *
   * @param serverDetails The configured server details.
   * @param backgroundThreadPool The background thread pool.
   */
  public PollingClientOutboundHandshake(
      final ServerDetails serverDetails,
      final ScheduledExecutorService backgroundThreadPool) {
    // The server details passed here supply the path, host, port and write timeout used when
    // building and sending each request.
    super(serverDetails, backgroundThreadPool);
  }

  @Override
  protected void sendConnectRequest(ByteSink channel, ConnectionRequest request)
    throws IOException {
    // Only checked when assertions are enabled. WebSocket types are allowed because sendRequest
    // downgrades them to their HTTP equivalents before writing the Type header.
    assert (request.getConnectionType() == InternalConnectionType.WEBSOCKET_JAVA_CLIENT
      || request.getConnectionType() == InternalConnectionType.HTTP_JAVA_CLIENT
      || request.getConnectionType() == InternalConnectionType.WEBSOCKET_ANDROID_CLIENT
      || request.getConnectionType() == InternalConnectionType.HTTP_ANDROID_CLIENT
      || request.getConnectionType().isRemoteServer()) : "Must be a Java client";
    // Connect requests carry the principal, credentials, proposed session properties, reconnect
    // timeout and server UUID.
    sendRequest(channel, CONNECTION_FORMATTER, request);
  }

  @Override
  protected void sendReconnectRequest(ByteSink channel, ReconnectionRequest request) throws IOException {
    assert (request.getConnectionType() == InternalConnectionType.WEBSOCKET_JAVA_CLIENT
      || request.getConnectionType() == InternalConnectionType.HTTP_JAVA_CLIENT
      || request.getConnectionType() == InternalConnectionType.WEBSOCKET_ANDROID_CLIENT
      || request.getConnectionType() == InternalConnectionType.HTTP_ANDROID_CLIENT
      || request.getConnectionType().isRemoteServer()) : "Must be a Java client";
    // Reconnect requests carry the session token and sequence numbers instead of principal and
    // credentials.
    sendRequest(channel, RECONNECTION_FORMATTER, request);
  }

  @Override
  protected void sendReverseConnectRequest(ByteSink channel, ReverseConnectionRequest request) throws IOException {
    // Polling has no reverse-connection form, so any such request fails with an unchecked
    // exception rather than writing anything.
    throw new UnsupportedOperationException("Reverse connect not supported for HTTP polling");
  }

  /**
   * Header order matters: the request line must come first and the lone CRLF must come last,
   * because that blank line ends the header block and no body follows.
   */
  private <T extends ConnectOrReconnectRequest> void sendRequest(
      ByteSink channel,
      RequestFormatter<T> requestFormatter,
      T request) throws IOException {
    // The request is assembled in full in this stream before anything reaches the channel.
    IBytesOutputStream out = IBytesOutputStreamImpl.forThread();

    ServerDetails serverDetails = getServerDetails();
    encodeRequestLine(out, serverDetails.getPath());
    encodeHost(out, serverDetails);
    // Method:
    encodeHeader(out, HTTPConstants.METHOD_HEADER_BYTES, "0");
    // Type:
    encodeHeader(out, HTTPConstants.TYPE_HEADER_BYTES,
        downgradeProtocol(request.getConnectionType()).getHeaderValue());

    // Accept-Encoding: deflate
    out.write(ACCEPT_ENCODING_CRLF_BYTES);

    // Inserts the Version, Capabilities and other request-specific headers between the fixed
    // headers and Connection.
    requestFormatter.addToHeaders(out, request);

    // Keep-Alive
    encodeHeader(out, HTTPConstants.CONNECTION_BYTES, "keep-alive");

    // empty body
    out.write(HTTPConstants.CRLF);

    // The buffer is sized to exactly the number of bytes written, so the copy fills it with
    // nothing left over.
    ByteBuffer bb = ByteBuffer.allocate(out.length());
    out.copyTo(bb);
    // After the flip, position is 0 and the limit is the request length, which is the state the
    // channel needs to write the whole request.
    bb.flip();

    // The write is bounded by the configured write timeout from the server details.
    channel.write(bb, getServerDetails().getWriteTimeout());
  }

  /**
   * Maps each of the four WebSocket client types to its HTTP counterpart. Every other type,
   * including those already HTTP, is returned unchanged.
   */
  private static InternalConnectionType downgradeProtocol(InternalConnectionType original) {
    switch(original) {
    case WEBSOCKET_JAVA_CLIENT:
      return InternalConnectionType.HTTP_JAVA_CLIENT;
    case WEBSOCKET_FANOUT_CLIENT:
      return InternalConnectionType.HTTP_FANOUT_CLIENT;
    case WEBSOCKET_SERVER_CLIENT:
      return InternalConnectionType.HTTP_SERVER_CLIENT;
    case WEBSOCKET_ANDROID_CLIENT:
      return InternalConnectionType.HTTP_ANDROID_CLIENT;
    default:
      return original;
    }
  }

  @Override
  protected ConnectionResponse processResponse(
      NetworkChannel channel,
      ByteBuffer initialBuffer) throws IOException {

    // The HTTP headers must be consumed first so that readConnectionResponse starts at the body
    // holding the connection response.
    readHttpHeaders(channel, initialBuffer);
    return readConnectionResponse(channel, initialBuffer, RESPONSE_DESERIALISER);
  }

  /**
   * Writes request specific headers.
   *
   * @param <T> which type of request to write
   */
  private interface RequestFormatter<T> {

    /**
     * Add any content for the request headers.
     *
     * @param out  the output stream to write to
     * @param request the request
     * @throws IOException if writing fails
     */
    void addToHeaders(OutputStream out, T request) throws IOException;
  }

  /**
   * Writes the headers for a new session.
   */
  private static final class ConnectionFormatter implements RequestFormatter<ConnectionRequest> {

    @Override
    public void addToHeaders(OutputStream out, ConnectionRequest request) throws IOException {
      // Version:
      encodeHeader(out, HTTPConstants.VERSION_HEADER_BYTES, request.getProtocolVersion().asByte());
      // Capabilities:
      encodeHeader(out, HTTPConstants.CAPABILITIES_HEADER_BYTES, request.getCapabilities().asByte());
      // Principal:
      percentEncodeHeader(out, HTTPConstants.PRINCIPAL_HEADER_BYTES, request.getPrincipal());
      // Password:
      if (request.getCredentials().getType() != Credentials.Type.NONE) {
        // The Password header is sent only when the credentials type is not NONE. The credentials
        // are first turned into a string by the protocol 4 credentials tunnel.
        encodeHeader(out, HTTPConstants.PASSWORD_HEADER_BYTES,
            Protocol4CredentialsTunnel.INSTANCE.encodeAsString(request.getCredentials()));
      }
      // Proposed session properties:
      Map<String, String> sessionProperties = request.getProposedSessionProperties();

      // An empty property map produces no header at all. Otherwise the map is flattened to one
      // string and percent-encoded.
      if (!sessionProperties.isEmpty()) {
        percentEncodeHeader(out, HTTPConstants.SESSION_PROPERTIES_HEADER_BYTES,
            PropertyUtils.mapToString(sessionProperties));
      }

      // Reconnect Timeout
      encodeHeader(out, HTTPConstants.RECONNECT_TIMEOUT_HEADER_BYTES, request.getReconnectionTimeout());
      // Server UUID
      String serverUUID = request.getServerUUID();
      // The Server UUID header is omitted when the request has no UUID.
      if (serverUUID != null) {
        percentEncodeHeader(out, HTTPConstants.SERVER_UUID_HEADER_BYTES, serverUUID);
      }
    }
  }

  /**
   * Writes the headers that resume an existing session. Version and Capabilities are written as in
   * the connection formatter, then the session token is written using the base class encoding.
   */
  private static final class ReconnectionFormatter implements RequestFormatter<ReconnectionRequest> {

    @Override
    public void addToHeaders(OutputStream out, ReconnectionRequest request) throws IOException {
      // Version:
      encodeHeader(out, HTTPConstants.VERSION_HEADER_BYTES, request.getProtocolVersion().asByte());
      // Capabilities:
      encodeHeader(out, HTTPConstants.CAPABILITIES_HEADER_BYTES, request.getCapabilities().asByte());
      // Session token (from base class)
      encodeSessionToken(out, request.getToken());
      // Sequence IDs:
      encodeHeader(out, HTTPConstants.AVAILABLE_CLIENT_SEQUENCE_HEADER_BYTES, request.availableClientSequence());
      // Both sequence values are written as they come from the request, the available client
      // sequence first and the last server sequence second.
      encodeHeader(out, HTTPConstants.LAST_SERVER_SEQUENCE_HEADER_BYTES, request.lastServerSequence());
    }
  }

  /**
   * Write the http request line.
   *
   * @param out The output stream to write to
   * @param path The path to write in the request line
   * @throws IOException Thrown if writing fails
   */
  private static void encodeRequestLine(OutputStream out, String path) throws IOException {
    out.write(POST_BYTES);
    // The path is percent-encoded into the line, so the configured path is not written verbatim.
    URIEncoder.percentEncodePath(path, out);
    // This constant completes the request line with the HTTP version and its CRLF.
    out.write(HTTPConstants.HTTP_VERSION_CRLF_BYTES);
  }

  /**
   * Write the http Host header.
   *
   * @param out The output stream to write to
   * @param serverDetails The server to connect to
   * @throws IOException Thrown if writing fails
   */
  private static void encodeHost(OutputStream out, ServerDetails serverDetails) throws IOException {
    out.write(HTTPConstants.HOST_BYTES);
    // The host is percent-encoded, then a colon and the decimal port are written. For example,
    // port 8080 ends the header with :8080 followed by CRLF.
    URIEncoder.percentEncode(serverDetails.getHost(), out);
    out.write(COLON);
    FastEncoder.asciiEncode(Integer.toString(serverDetails.getPort()), out);
    out.write(HTTPConstants.CRLF);
  }
}
