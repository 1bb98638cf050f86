package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.types.serialisation.EnumConverter;

import java.util.HashMap;
import java.util.Map;

/**
 * Within the client and server we can have a number of connection types these are distinct from the
 * transport layer that carries these connections.
 */
public enum InternalConnectionType {
  /**
   * An unspecified client.
   */
  UNSPECIFIED_CLIENT("Unspecified Client", "X", TransportType.OTHER, ClientType.OTHER),
  /**
   * A web socket Java client.
   */
  WEBSOCKET_JAVA_CLIENT("WebSocket Java Client", "WJ", TransportType.WEBSOCKET, ClientType.JAVA),
  /**
   * An http Java client.
   */
  HTTP_JAVA_CLIENT("HTTP Java Client", "JXHR", TransportType.HTTP_LONG_POLL, ClientType.JAVA),
  /**
   * A web socket Android client.
   */
  WEBSOCKET_ANDROID_CLIENT("WebSocket Android Client", "WA", TransportType.WEBSOCKET,
    ClientType.ANDROID),
  /**
   * An http Android client.
   */
  HTTP_ANDROID_CLIENT("HTTP Android Client", "AXHR", TransportType.HTTP_LONG_POLL,
    ClientType.ANDROID),
  /**
   * A REST Client.
   */
  REST_CLIENT("REST Client", "RC", TransportType.TCP, ClientType.REST),
  /**
   * Web socket JavaScript Client.
   */
  WEBSOCKET_JAVASCRIPT_CLIENT("WebSocket JavaScript Client", "WB", TransportType.WEBSOCKET,
    ClientType.JAVASCRIPT_BROWSER),
  /**
   * An http Javascript client.
   */
  HTTP_JAVASCRIPT_CLIENT("HTTP JavaScript Client", "B", TransportType.HTTP_LONG_POLL,
    ClientType.JAVASCRIPT_BROWSER),
  /**
   * A web socket .Net client.
   */
  WEBSOCKET_DOTNET_CLIENT("WebSocket .NET Client", "WN", TransportType.WEBSOCKET, ClientType.DOTNET),
  /**
   * A HTTP .Net client.
   */
  HTTP_DOTNET_CLIENT("HTTP .Net Client", "N", TransportType.HTTP_LONG_POLL, ClientType.DOTNET),
  /**
   * A web socket iOS client.
   */
  WEBSOCKET_IOS_CLIENT("WebSocket iOS Client", "WIOS", TransportType.WEBSOCKET, ClientType.IOS),
  /**
   * A web socket C client.
   */
  WEBSOCKET_C_CLIENT("WebSocket C Client", "WC", TransportType.WEBSOCKET, ClientType.C),
  /**
   * A web socket Fan-out client.
   */
  WEBSOCKET_FANOUT_CLIENT("WebSocket Fan-out Client", "WSFC", TransportType.WEBSOCKET, ClientType.JAVA),
  /**
   * An HTTP Fan-out client.
   */
  HTTP_FANOUT_CLIENT("HTTP Fan-out Client", "JPFC", TransportType.HTTP_LONG_POLL, ClientType.JAVA),
  /**
   * A web socket server client.
   */
  WEBSOCKET_SERVER_CLIENT("WebSocket Server Client", "WSSC", TransportType.WEBSOCKET,
    ClientType.JAVA),
  /**
   * An HTTP server client.
   */
  HTTP_SERVER_CLIENT("HTTP Server Client", "PSC", TransportType.HTTP_LONG_POLL, ClientType.JAVA),
  /**
   * A cluster peer client.
   */
  CLUSTER_PEER_CLIENT("Cluster peer Client", "CPC", TransportType.WEBSOCKET, ClientType.JAVA),
  /**
   * A web socket Python client.
   */
  WEBSOCKET_PYTHON_CLIENT("WebSocket Python Client", "PY", TransportType.WEBSOCKET, ClientType.PYTHON),
  /**
   * A MQTT_TCP client.
   */
  MQTT_TCP_CLIENT("MQTT TCP Client", "MQTT-TCP", TransportType.TCP, ClientType.MQTT),
  /**
   * A MQTT over WebSocket client.
   */
  MQTT_WEBSOCKET_CLIENT("MQTT WebSocket Client", "MQTT-WS", TransportType.WEBSOCKET, ClientType.MQTT),
  /**
   * A web socket Java Gateway client.
   */
  WEBSOCKET_JAVA_GATEWAY_CLIENT("WebSocket Java Gateway Client", "WJGC", TransportType.WEBSOCKET, ClientType.JAVA),
  /**
   * A Server reverse client.
   */
  WEBSOCKET_REVERSE_SERVER("WebSocket Reverse Server", "REV-WS", TransportType.WEBSOCKET, ClientType.JAVA),
  /**
   * A web socket server client (initiating the connection).
   */
  WEBSOCKET_REVERSE_CLIENT("WebSocket Reverse Client", "WSSCR", TransportType.WEBSOCKET, ClientType.JAVA),
  /**
   * A client providing usage information
   */
  USAGE_PROVIDER_CLIENT("Usage Provider Client", "UPC", TransportType.WEBSOCKET, ClientType.JAVA);

  private final String displayName;
  /**
   * The header value identifying this connection type.
   */
  private final String headerValue;
  private final TransportType transportType;
  private final ClientType clientType;

  /**
   * Reverse index from header value to constant, filled once when the class loads. If two
   * constants shared a header value, the later one in declaration order would silently win.
   */
  private static final Map<String, InternalConnectionType> BY_HEADER;

  static {
    BY_HEADER = new HashMap<>();
    // Constants with a null header value are skipped, so byHeader can never return them.
    for (final InternalConnectionType ct: values()) {
      final String headerValue = ct.headerValue;
      if (headerValue != null) {
        BY_HEADER.put(headerValue, ct);
      }
    }
  }

  /**
   * Each constant carries a display name, the header value that identifies it, and its transport
   * and client categories.
   */
  InternalConnectionType(String displayName, String headerValue, TransportType transportType, ClientType clientType) {
    this.displayName = displayName;
    this.headerValue = headerValue;
    this.transportType = transportType;
    this.clientType = clientType;
  }

  public String getDisplayName() {
    return displayName;
  }

  public ClientType getClientType() {
    return clientType;
  }

  /**
   * Only the two fan-out constants count here; other JAVA-typed connections do not.
   */
  public boolean isFanOut() {
    return this == WEBSOCKET_FANOUT_CLIENT || this == HTTP_FANOUT_CLIENT;
  }

  /**
   * Fan-out connections count as remote servers too. The cluster peer, gateway, reverse server and
   * usage provider constants do not.
   */
  public boolean isRemoteServer() {
    return this == WEBSOCKET_SERVER_CLIENT || this == WEBSOCKET_REVERSE_CLIENT || this == HTTP_SERVER_CLIENT
      || isFanOut();
  }

  public boolean isGatewayClient() {
    return this == WEBSOCKET_JAVA_GATEWAY_CLIENT;
  }

  public TransportType getTransportType() {
    return transportType;
  }

  /**
   * Get the client type header value.
   *
   * @return the header value.
   */
  public String getHeaderValue() {
    return headerValue;
  }

  /**
   * Find the {@link InternalConnectionType} given a header value.
   *
   * @param headerValue the header value.
   * @return the connection type whose header has the provided value, if any.
   */
  public static InternalConnectionType byHeader(String headerValue) {
    // Matching is exact and case-sensitive. Returns null for an unknown header value.
    return BY_HEADER.get(headerValue);
  }

  /**
   * Serialisation type converter.
   */
  public static final EnumConverter<InternalConnectionType> TYPE_CONVERTER =
      new EnumConverter.Builder<InternalConnectionType>(InternalConnectionType.class)
          .bimap(0, UNSPECIFIED_CLIENT)
          .bimap(1, WEBSOCKET_JAVA_CLIENT)
          .bimap(2, HTTP_JAVA_CLIENT)
          .bimap(3, WEBSOCKET_ANDROID_CLIENT)
          .bimap(4, HTTP_ANDROID_CLIENT)
          .bimap(5, REST_CLIENT)
          .bimap(6, WEBSOCKET_JAVASCRIPT_CLIENT)
          .bimap(7, HTTP_JAVASCRIPT_CLIENT)
          .bimap(8, WEBSOCKET_DOTNET_CLIENT)
          .bimap(9, HTTP_DOTNET_CLIENT)
          .bimap(10, WEBSOCKET_IOS_CLIENT)
          .bimap(11, WEBSOCKET_C_CLIENT)
          .bimap(12, WEBSOCKET_FANOUT_CLIENT)
          .bimap(13, HTTP_FANOUT_CLIENT)
          .bimap(14, WEBSOCKET_SERVER_CLIENT)
          .bimap(15, HTTP_SERVER_CLIENT)
          .bimap(16, CLUSTER_PEER_CLIENT)
          .bimap(17, WEBSOCKET_PYTHON_CLIENT)
          .bimap(18, MQTT_TCP_CLIENT)
          .bimap(19, MQTT_WEBSOCKET_CLIENT)
          .bimap(20, WEBSOCKET_JAVA_GATEWAY_CLIENT)
          .bimap(21, WEBSOCKET_REVERSE_SERVER)
          .bimap(22, WEBSOCKET_REVERSE_CLIENT)
          .bimap(23, USAGE_PROVIDER_CLIENT)
          .build();

}
