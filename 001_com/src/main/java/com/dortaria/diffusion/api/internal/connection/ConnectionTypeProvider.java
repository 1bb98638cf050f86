package com.dortaria.diffusion.api.internal.connection;

import net.jcip.annotations.Immutable;

/**
 * Provide the ConnectionType for this client.
 *
 */
@Immutable
public final class ConnectionTypeProvider {
  private ConnectionTypeProvider() {
    // Private constructor: class cannot be instantiated
  }

  /**
   * Get the client type for the current client.
   *
   * @return the current client type.
   */
  public static ClientType clientType() {
    // Fixed for this build; it must agree with the client type of the connection type returned
    // below.
    return ClientType.JAVA;
  }

  /**
   * Get the connection type for the current client.
   *
   * @return the current connection type.
   */
  public static InternalConnectionType connectionType() {
    // This constant's client type is JAVA, matching clientType().
    return InternalConnectionType.WEBSOCKET_JAVA_CLIENT;
  }
}
