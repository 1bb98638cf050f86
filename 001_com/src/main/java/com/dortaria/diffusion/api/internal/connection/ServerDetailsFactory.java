package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;

import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Factory for creating {@link ServerDetails}
 *
 */
@Immutable
public final class ServerDetailsFactory {
  private ServerDetailsFactory() {
    // Private constructor: class cannot be instantiated
  }

  /**
   * Create the {@link ServerDetails} that represents the given URL by
   * parsing the URL and discovering the connection parameters from it.
   *
   * @param url the server URL for this session.
   * @return a ServerDetails that reflects the URL
   */
  public static ServerDetails create(String url) {
    // Transport, host, port, security and path all come from the parsed URL. Timeouts, buffer
    // sizes and SSL context keep ServerDetailsImpl's defaults.
    final DiffusionURI uri = DiffusionURI.parse(url);
    return new ServerDetailsImpl(
        uri.getTransport(),
        uri.getHost(),
        uri.getPort(),
        uri.isSecure(),
        uri.getPath());
  }

  /**
   * Create the {@link ServerDetails} for this session, one per requested
   * transport.
   *
   * @param sessionAttributes the parameters to find details from.
   * @return a list of ServerDetails that reflect the details of the session.
   */
  public static List<ServerDetails> create(SessionAttributes sessionAttributes) {
    List<ServerDetails> detailsList = new ArrayList<ServerDetails>();
    // Builds one entry per requested transport, in the order given, sharing host, port, security
    // and path. An empty transport list gives an empty result.
    for (SessionAttributes.Transport transport : sessionAttributes.getRequestedTransports()) {
      ServerDetails details =
          new ServerDetailsImpl(transport,
              sessionAttributes.getServerHost(),
              sessionAttributes.getServerPort(),
              sessionAttributes.isTransportSecure(),
              sessionAttributes.getRequestPath());
      // Timeouts pass through LimitTimeouts in the setters, so they may differ from the session
      // values. Buffer sizes of 0 to 7 are ignored and keep the default.
      details.setConnectionTimeout(sessionAttributes.getConnectionTimeout());
      details.setWriteTimeout(sessionAttributes.getWriteTimeout());
      details.setInputBufferSize(sessionAttributes.getInputBufferSize());
      details.setOutputBufferSize(sessionAttributes.getOutputBufferSize());
      details.setLocalSocketAddress(sessionAttributes.getLocalSocketAddress());
      // A null SSL context here makes getSSLContext fall back to the platform default.
      details.setSSLContext(sessionAttributes.getSslContext());
      detailsList.add(details);
    }
    return detailsList;
  }

  /**
   * Build URI from elements.
   *
   * @param serverHost hostname of the server
   * @param targetServerPort port to connect to
   * @param transport the transport the session will be using
   * @param isSecure <strong>true</strong> if the transport should be secure.
   * @param path path for the session
   * @return URI of the server as a string
   */
  public static String getURI(String serverHost, int targetServerPort, SessionAttributes.Transport transport,
      boolean isSecure, String path) {
    final String scheme = getScheme(transport, isSecure);

    if ((isSecure && targetServerPort == 443) || (!isSecure && targetServerPort == 80)) {
      return scheme + serverHost + path;
    }

    return scheme + serverHost + ":" + targetServerPort + path;
  }

  /**
   * Get the URL scheme for the transport.
   *
   * @param protocol transport to use
   * @param isSecure should the transport be secure
   * @return the scheme such that protocol://
   */
  private static String getScheme(SessionAttributes.Transport protocol, boolean isSecure) {
    // Only WEBSOCKET and HTTP_POLLING have schemes. Any other transport throws here, and so does
    // toString.
    switch (protocol) {
    case WEBSOCKET:
      return isSecure ? "wss://" : "ws://"; //$NON-NLS-1$ //$NON-NLS-2$
    case HTTP_POLLING:
      return isSecure ? "xhrs://" : "xhr://"; //$NON-NLS-1$ //$NON-NLS-2$
    default:
      throw new IllegalArgumentException("The protocol " + protocol + " is not supported"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }
}
