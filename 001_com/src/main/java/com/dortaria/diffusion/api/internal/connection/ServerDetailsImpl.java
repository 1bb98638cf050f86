/*
 * Holds the settings for connecting to one server endpoint. Transport, host, port, the secure flag
 * and path are fixed when the object is built; buffer sizes, timeouts, proxy, SSL context, local
 * bind address and the hostname-verification flag can change afterwards. Buffer sizes use -1 to
 * mean unset, and their getters then report 128 KiB. Timeouts go through
 * LimitTimeouts.limitTimeout before they are stored. toString turns the fixed parts into a URI
 * with ServerDetailsFactory.getURI.
 */
package com.dortaria.diffusion.api.internal.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.comms.connection.ProxyConnector;
import com.dortaria.diffusion.configuration.LimitTimeouts;

import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable implementation of {@link ServerDetails}. Not thread safe.
 *
 */
@NotThreadSafe
public final class ServerDetailsImpl implements ServerDetails {

  /**
   * The smallest buffer size that is allowed; smaller positive values
   * are ignored by the buffer size setters.
   */
  public static final int MINIMUM_MESSAGE_SIZE = 8;

  private final SessionAttributes.Transport transport;

  private final boolean secure;

  private final String host;

  private final int port;

  private final String path;

  /**
   * -1 marks a buffer size as unset; the getters replace it with 131072.
   */
  private int theInputBufferSize = -1;
  private int theOutputBufferSize = -1;
  private ProxyConnector theProxyConnector = null;
  private long theWriteTimeout = 2000L;
  private SSLContext theSSLContext;
  private SocketAddress theLocalSocketAddress = null;
  private long theConnectionTimeout = 2000L;
  private boolean isSSLHostVerificationDisabled = false;

  /**
   * Create a new instance of ServerDetailsImpl.
   */
  public ServerDetailsImpl(SessionAttributes.Transport transport, String host, int port, boolean secure, String path) {
    this.transport = transport;
    this.host = host;
    this.port = port;
    this.secure = secure;
    this.path = path;
  }

  @Override
  public int getInputBufferSize() {
    // -1 means unset; fall back to the 128 KiB default
    return theInputBufferSize == -1 ? 128 * 1024 : theInputBufferSize;
  }

  @Override
  public void setInputBufferSize(int inputBufferSize) {
    // Values from 0 to 7 match neither branch and keep the previous setting. For example, after
    // set(4096), set(5) still leaves 4096, while set(-3) resets to unset so the getter returns
    // 131072.
    if (inputBufferSize >= MINIMUM_MESSAGE_SIZE) {
      theInputBufferSize = inputBufferSize;
    } else if (inputBufferSize < 0) {
      theInputBufferSize = -1;
    }
  }

  @Override
  public int getOutputBufferSize() {
    // Negative means unset; fall back to the 128 KiB default
    return theOutputBufferSize < 0 ? 128 * 1024 : theOutputBufferSize;
  }

  @Override
  public void setOutputBufferSize(int outputBufferSize) {
    // Follows the same rules as the input setter: 0 to 7 is ignored, and any negative value resets
    // to unset.
    if (outputBufferSize >= MINIMUM_MESSAGE_SIZE) {
      theOutputBufferSize = outputBufferSize;
    } else if (outputBufferSize < 0) {
      theOutputBufferSize = -1;
    }
  }

  @Override
  public long getWriteTimeout() {
    return theWriteTimeout;
  }

  @Override
  public void setWriteTimeout(long timeout) {
    // The getter returns whatever limitTimeout produces for this argument, which is not
    // necessarily the argument itself.
    theWriteTimeout = LimitTimeouts.limitTimeout("write timeout", timeout);
  }

  @Override
  public String getHost() {
    return host;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
  public void setProxyConnector(ProxyConnector proxyConnector) {
    theProxyConnector = proxyConnector;
  }

  @Override
  public ProxyConnector getProxyConnector() {
    return theProxyConnector;
  }

  @Override
  public SSLContext getSSLContext() throws NoSuchAlgorithmException {
    // With no context set, each call fetches the JVM default SSL context, which is where
    // NoSuchAlgorithmException can come from.
    return theSSLContext == null ? SSLContext.getDefault() : theSSLContext;
  }

  @Override
  public void setSSLContext(SSLContext context) {
    theSSLContext = context;
  }

  @Override
  public void setConnectionTimeout(long timeout) {
    theConnectionTimeout = LimitTimeouts.limitTimeout("connection timeout", timeout);
  }

  @Override
  public long getConnectionTimeout() {
    return theConnectionTimeout;
  }

  @Override
  public SocketAddress getLocalSocketAddress() {
    return theLocalSocketAddress;
  }

  @Override
  public void setLocalSocketAddress(SocketAddress localSocketAddress) {
    theLocalSocketAddress = localSocketAddress;
  }

  @Override
  public String getPath() {
    return path;
  }

  @Override
  public SessionAttributes.Transport getTransport() {
    return transport;
  }

  @Override
  public boolean isSecureConnection() {
    return secure;
  }

  @Override
  public boolean isSSLHostVerificationDisabled() {
    return isSSLHostVerificationDisabled;
  }

  @Override
  public void disableSSLHostVerification() {
    // This change is one-way, because no method here turns verification back on.
    isSSLHostVerificationDisabled = true;
  }

  @Override
  public String toString() {
    return ServerDetailsFactory.getURI(host, port, transport, secure, path);
  }
}
