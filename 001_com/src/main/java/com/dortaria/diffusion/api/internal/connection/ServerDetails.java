package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.ProxyConnector;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * <p>
 * A collection of data that describes the details necessary to establish a
 * connection to a server.</p>
 * <p>
 * Note: Implementations of this interface are not required to be thread safe
 * and consumers of this interface should take the required precautions when
 * accessing, or change, the information exposed by this interface so as to not
 * cause any undefined behaviour.</p>
 *
 */
public interface ServerDetails {

  /**
   * Set the size of buffers for outgoing network data. That is, the amount of
   * data that will be buffered before being sent.
   *
   * @param outputBufferSize int
   */
  void setOutputBufferSize(int outputBufferSize);

  /**
   * Get the size of buffers for outgoing network data. That is, the amount of
   * data that will be buffered before being sent.
   *
   * @return int
   */
  int getOutputBufferSize();

  /**
   * Set the size of buffers for incoming network data. That is, the amount of
   * data that will be read in one batch. This does not limit the size of
   * messages.
   *
   * @param inputBufferSize int
   */
  void setInputBufferSize(int inputBufferSize);

  /**
   * Get the size of buffers for incoming network data. That is, the amount of
   * data that will be read in one batch. This does not limit the size of
   * messages.
   *
   * @return int
   */
  int getInputBufferSize();

  /**
   * Set the length of time to wait for a connection to the server to be
   * established.
   *
   * @param timeout the connection timeout in milliseconds
   */
  void setConnectionTimeout(long timeout);

  /**
   * Return the timeout used to wait for a connection to the server to be
   * established.
   *
   * @return the connection timeout used in milliseconds
   */
  long getConnectionTimeout();

  /**
   * <p>
   * Set the length of time to wait for a message to be written to the
   * underlying network connection.</p>
   *
   * <p>
   * Default is 2000 milliseconds.</p>
   *
   * @param timeout the write timeout in milliseconds
   */
  void setWriteTimeout(long timeout);

  /**
   * Get the length of time to wait for a message to be written to the
   * underlying network connection.
   *
   * @return the write timeout in milliseconds
   */
  long getWriteTimeout();

  /**
   * The hostname to connect to.
   *
   * @return String
   */
  String getHost();

  /**
   * The port used to connect to the host.
   *
   * @return int
   */
  int getPort();

  /**
   * Set the proxy connector to use to establish a connection to the server.
   *
   * @param proxyConnector the proxy connector
   */
  void setProxyConnector(ProxyConnector proxyConnector);

  /**
   * Get the proxy connector to be used to establish a connection to the server.
   *
   * @return the proxy connector, or {@code null} if none is set
   */
  ProxyConnector getProxyConnector();

  /**
   * If the server details require a secure SSL connection, gets the SSL
   * context used to establish a connection to the server.
   *
   * @return the SSL context to use
   * @throws NoSuchAlgorithmException if the default SSL context cannot be
   *         obtained on the given system
   */
  SSLContext getSSLContext() throws NoSuchAlgorithmException;

  /**
   * If a secure SSL connection is to be established to the server,
   * sets the SSL context to establish a connection to the server.
   *
   * @param context the SSL context to use
   */
  void setSSLContext(SSLContext context);

  /**
   * Flag whether or not the underlying connection to the server is secure.
   *
   * @return boolean
   */
  boolean isSecureConnection();

  /**
   * Get the local socket address to bind to.
   *
   * @return the local socket address to bind to, or {@code null} if there is
   *         no local socket address set.
   */
  SocketAddress getLocalSocketAddress();

  /**
   * Set the local socket address to bind to. If this method is not called or is
   * called with a {@code null} parameter, there will be no binding for the
   * local socket address on the connection attempt.
   *
   * @param localSocketAddress the local socket address
   */
  void setLocalSocketAddress(SocketAddress localSocketAddress);

  /**
   * Get the path to use for the connection.
   *
   * @return the path to use for the connection
   */
  String getPath();

  /**
   * Get the transport protocol to be used for this connection.
   *
   * @return the transport to be used.
   */
  SessionAttributes.Transport getTransport();

  /**
   * Returns a boolean representing if the hostname verification is disabled for
   * SSL. Returns {@code true} when SSL hostname verification is disabled.
   * Otherwise if a verification is required, returns {@code false}. By default
   * SSL hostname verification is required (not disabled).
   *
   * @return {@code true} if SSL hostname verification is disabled.
   *         Otherwise, {@code false}
   */
  boolean isSSLHostVerificationDisabled();

  /**
   * Disables SSL hostname verification.
   */
  void disableSSLHostVerification();
}
