package com.dortaria.diffusion.api.internal.connection;

/**
 * Enumeration representing the client type categories.
 *
 */
public enum ClientType {
  /**
   * Browser-based JavaScript client.
   */
  JAVASCRIPT_BROWSER,
  /**
   * The Android client.
   */
  ANDROID,
  /**
   * The iOS client.
   */
  IOS,
  /**
   * The Java client.
   */
  JAVA,
  /**
   * The .NET client.
   */
  DOTNET,
  /**
   * The C client.
   */
  C,
  /**
   * The Python client.
   */
  PYTHON,
  /**
   * The MQTT client.
   */
  MQTT,
  /**
   * Any other client.
   */
  OTHER,
  /**
   * The REST API client.
   */
  REST
}
