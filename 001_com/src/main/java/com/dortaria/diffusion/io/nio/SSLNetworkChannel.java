package com.dortaria.diffusion.io.nio;

import static com.dortaria.diffusion.utils.CharsetUtils.bytesUTF8ToString;
import static java.lang.Math.max;
import static java.nio.ByteBuffer.allocate;
import static java.util.concurrent.atomic.AtomicReferenceFieldUpdater.newUpdater;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A {@link NetworkChannel} that specialises in TLS over TCP connections
 */
@NotThreadSafe
public final class SSLNetworkChannel extends NetworkChannel {
  /**
   * A system property that indicates that host verification should be
   * disabled.
   */
  private static final String DISABLE_HOST_VERIFICATION_PROPERTY =
      "diffusion.disable.ssl.host.verification";
  /**
   * Read once at class load; later changes to the property have no effect.
   */
  private static final boolean HOST_VERIFICATION_DISABLED =
      Boolean.getBoolean(DISABLE_HOST_VERIFICATION_PROPERTY);

  private static final Logger LOG = I18nLogger.getLogger(SSLNetworkChannel.class);

  private static final ByteBuffer EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0);

  private final SSLEngine sslEngine;

  /**
   * @return the {@link SSLEngine} provided with this channel
   */
  SSLEngine getSSLEngine() {
    return sslEngine;
  }

  private static final ByteBuffer RESERVED =
      ByteBuffer.allocate(0).asReadOnlyBuffer();
  private static final ByteBuffer NO_INBOUND_BUFFER =
      ByteBuffer.allocate(0).asReadOnlyBuffer();

  private static final AtomicReferenceFieldUpdater<SSLNetworkChannel, ByteBuffer> INBOUND_BUFFER =
      newUpdater(SSLNetworkChannel.class, ByteBuffer.class, "encryptedInboundBuffer");

  @SuppressWarnings("UnusedDeclaration")
  private volatile ByteBuffer encryptedInboundBuffer = NO_INBOUND_BUFFER;

  private volatile ByteBuffer remainingBuffer;

  /**
   * Fixed at construction; level changes later are not seen by these guards.
   */
  private final boolean thisIsTraceLogging = LOG.isTraceEnabled();
  private final boolean thisIsDebugLogging = LOG.isDebugEnabled();

  private final int outboundPacketSize;
  private final int inboundPacketSize;
  private final int minimumReadBufferSize;

  /**
   * Constructor
   *
   * @param originalChannel       the channel that is being wrapped
   * @param sslContext            the SSLContext in use
   * @param clientMode            if true this is being used as a client channel
   * @param sniHost               the SNI host name
   * @param expectedPeer          null, hostname or IPV6 address or dotted IPV4 address
   *                              If the expectedPeer is IP address we
   *                              cannot set the expected name
   *                              which is allowed in TLS
   *                              The "expectedPeer" is needed for X509 certificate check
   * @param inputBufferSize       the hint for input buffer size
   * @param outputBufferSize      the hint for output buffer size
   */
  public SSLNetworkChannel(NetworkChannel originalChannel,
                           SSLContext sslContext,
                           boolean clientMode,
                           String sniHost,
                           String expectedPeer,
                           int inputBufferSize,
                           int outputBufferSize) {
    super(originalChannel);
    // expectedPeer is the engine's peer host, used by host verification; port 0 is passed with it.
    sslEngine = sslContext.createSSLEngine(expectedPeer, 0);
    sslEngine.setUseClientMode(clientMode);

    if (sniHost != null) {
      enableSNI(sniHost, sslEngine);
    }

    if (expectedPeer != null && !HOST_VERIFICATION_DISABLED) {
      enableHostVerification(sslEngine);
    }

    final SSLSession session = sslEngine.getSession();

    this.minimumReadBufferSize = session.getApplicationBufferSize();
    final int packetBufferSize =
            session.getPacketBufferSize();
    // Buffers never fall below the session's packet size, so one whole TLS record always fits.
    this.outboundPacketSize = Math.max(packetBufferSize, outputBufferSize);
    this.inboundPacketSize = Math.max(packetBufferSize, inputBufferSize);
  }

  /**
   * Enable SNI on the {@link SSLEngine} if it is available in the environment.
   *
   * @param sniHost
   * @param sslEngine
   */
  private static void enableSNI(String sniHost, SSLEngine sslEngine) {
    try {
      Class<?> clazz = Class.forName("com.dortaria.diffusion.io.nio.SNIExtensionEnabler");
      Method enableSNI = clazz.getMethod("enableSNI", SSLEngine.class, String.class);
      enableSNI.invoke(null, sslEngine, sniHost);
    }
    catch (ClassNotFoundException e) {
        // A missing enabler class only means SNI is not sent; the connection still proceeds.
        LOG.debug("Failed to load SNIExtensionEnabler, does the environment support SNI?", e);
    }
    catch (InvocationTargetException e1) {
        LOG.debug("An error occurred while enabling SNI.", e1);
    }
    catch (NoSuchMethodException | IllegalAccessException e) {
        throw new AssertionError("Could not access enableSNI.", e);
    }
  }

  /**
   * Enable host verification on the {@link SSLEngine} if it is available in the environment.
   *
   * @param sslEngine the engine to enable
   *
   */
  private static void enableHostVerification(SSLEngine sslEngine) {
    try {
      final Class<?> clazz = Class.forName("javax.net.ssl.SSLParameters");
      final Method setAlgorithm = clazz.getMethod("setEndpointIdentificationAlgorithm", String.class);

      final SSLParameters sslParameters = sslEngine.getSSLParameters();
      // "HTTPS" endpoint identification makes the engine check the peer certificate against
      // expectedPeer.
      setAlgorithm.invoke(sslParameters, "HTTPS");
      sslEngine.setSSLParameters(sslParameters);
    }
    catch (ClassNotFoundException | NoSuchMethodException ex) {
      LOG.debug("Failed to enable host verification", ex);
    }
    catch (InvocationTargetException | IllegalAccessException ex) {
      throw new AssertionError("Could not enable host verification", ex);
    }
  }

  /**
   * Parse and restrict the property passed in
   * @param propertyValue
   * @param values
   * @return the filtered values, split into String[]
   */
  static String[] parseAndRestrictProperty(String propertyValue,
                                                  String[] values) {
    // A limit of -1 keeps trailing empty entries. Entries are trimmed and duplicates removed; the
    // set keeps no order. For example, "A, B ,A" with values {A} gives {A}.
    final String[] split = propertyValue.split(",", -1);
    final Set<String> result = new HashSet<>(split.length);
    for (String c : split) {
      result.add(c.trim());
    }

    result.retainAll(Arrays.asList(values));
    return result.toArray(new String[0]);
  }

  /**
   * Perform the handshake, starting with data already read from the connection.
   *
   * @param buffer containing encrypted data already read; cleared and then used to receive plaintext
   * @param writeTimeout the timeout to use on write
   * @throws IOException
   */
  public void inboundHandshake(ByteBuffer buffer, long writeTimeout) throws IOException {
    startHandShake();
    // Sized to hold at least everything already read, so the put below cannot overflow.
    final ByteBuffer encrypted = directBufferPool().provide(Math.max(inboundPacketSize, buffer.remaining()));
    encrypted.put(buffer);
    // The caller's buffer is reused as the plaintext destination once its encrypted content has
    // been copied.
    buffer.clear();
    doHandshakeLoop(encrypted, buffer, writeTimeout);
  }

  @Override
  public boolean isSecure() {
    return true;
  }

  @Override
  public int read(ByteBuffer plaintext) throws IOException {
    final ByteBuffer encrypted = reserveInboundBuffer();
    try {
      final int read = super.read(encrypted);
      if (read <= 0) {
        return read;
      }
      encrypted.flip();
      final int initialPosition = plaintext.position();
      final SSLEngineResult result = unwrapAll(encrypted, plaintext);
      final int bytesRead = plaintext.position() - initialPosition;
      // End of stream is reported only when the engine is CLOSED and this read produced no
      // plaintext, so plaintext decrypted along with the close message is still returned first.
      if (bytesRead != 0 || result.getStatus() != SSLEngineResult.Status.CLOSED) {
        return bytesRead;
      }
      return -1;
    }
    finally {
      returnInboundBuffer(encrypted);
      if (!isOpen()) {
        releaseInboundBuffer();
      }
    }
  }

  /**
   * Complete the handshaking process
   *
   * @param plaintext application data from inbound caller.  Will be modified to contain data from
   * other side of connection
   * @param writeTimeout write timeout to be used on outbound write
   * @throws IOException
   */
  public void handShake(ByteBuffer plaintext, long writeTimeout) throws IOException {
    startHandShake();
    doHandshakeLoop(directBufferPool().provide(inboundPacketSize), plaintext, writeTimeout);
  }

  /**
   * Begin the handshake.
   */
  void startHandShake() throws IOException {
    sslEngine.beginHandshake();
  }

  /**
   * Release the handshake buffer, or keep it as the inbound buffer if it still holds data.
   *
   * @param encrypted
   */
  void endHandShake(ByteBuffer encrypted) {
    // The buffer is kept only if it still holds bytes and no inbound buffer is installed;
    // otherwise it is returned to the pool.
    if (encrypted.position() == 0 || !casInboundBuffer(NO_INBOUND_BUFFER, encrypted)) {
      directBufferPool().release(encrypted);
    }
  }

  private void doHandshakeLoop(ByteBuffer encrypted, ByteBuffer plaintext, long writeTimeout) throws IOException {
    if (thisIsTraceLogging) {
      LOG.trace("'{}:' doHandshake starting", this);
    }
    networkContext().getNetworkStatistics().updateNetworkInbound(plaintext.remaining());
    HandshakeStatus handshakeStatus = sslEngine.getHandshakeStatus();
    try {
      while (handshakeStatus != HandshakeStatus.FINISHED) {
        if (thisIsTraceLogging) {
          LOG.trace("'{}:' doHandshake loop - status='{}'", this, handshakeStatus);
        }

        switch (handshakeStatus) {
          case NEED_UNWRAP:
            handshakeStatus = doHandshakeRead(encrypted, plaintext);
            break;

          case NEED_WRAP:
            handshakeStatus = doHandshakeWrite(writeTimeout);
            break;

          default:
            throw new SSLException("Invalid Handshaking State: Handshake status: "
                + handshakeStatus);
        }
      }
      if (thisIsTraceLogging) {
        LOG.trace("'{}:' doHandshake finished '{}'", this, encrypted);
      }
      // Bytes read after the last handshake message may already be application data. They are
      // decrypted into plaintext now, and any rest is kept by endHandShake.
      encrypted.flip();
      unwrapAll(encrypted, plaintext);
      endHandShake(encrypted);
    }
    catch (IOException e) {
      // On failure the handshake buffer is never installed as the inbound buffer, so it goes back
      // to the pool here.
      directBufferPool().release(encrypted);
      throw e;
    }

  }

  HandshakeStatus doHandshakeRead(ByteBuffer encrypted, ByteBuffer plaintext) throws IOException {
    if (thisIsTraceLogging) {
      LOG.trace("'{}:' doHandshakeRead starting", this);
    }
      while (true) {
        // encrypted is in write mode on entry and after each unwrap; flip it to read mode for the
        // engine.
        encrypted.flip();
        final SSLEngineResult sslResult;
        sslResult = unwrap(encrypted, plaintext);
        final HandshakeStatus handshakeStatus = sslResult.getHandshakeStatus();
        switch (sslResult.getStatus()) {
          case OK:
            switch (handshakeStatus) {
              case NEED_UNWRAP:
              default:
                break;
              case NEED_WRAP:
                return HandshakeStatus.NEED_WRAP;
              case NEED_TASK:
                if (thisIsTraceLogging) {
                  LOG.trace("'{}:' execute delegated task '{}'", this, encrypted);
                }
                executeDelegatedTask();
                break;
              case FINISHED:
              case NOT_HANDSHAKING:
                if (thisIsTraceLogging) {
                  LOG.trace("'{}:' doHandshake finished 1 '{}'", this, encrypted);
                }
                return HandshakeStatus.FINISHED;
            }
            break;
          case BUFFER_UNDERFLOW:
            // The engine needs to send before it can receive more, so hand control back to the
            // loop instead of blocking on a read.
            if (handshakeStatus.equals(HandshakeStatus.NEED_WRAP)) {
              return handshakeStatus;
            }
            readHandshakeData(encrypted);
            break;

          case BUFFER_OVERFLOW:
            throw new SSLException("SSL Buffer Overflow");

          default:
            throw new SSLException("SSL Handshake exception: Status: " + sslResult.getStatus()
                + " Handshake status: " + handshakeStatus);

        }
      }
  }

  /**
   * Reads straight from the socket channel, bypassing this class's decrypting read. A zero-byte
   * read is retried and end of stream fails the handshake.
   */
  private int readHandshakeData(ByteBuffer inputBuffer) throws IOException {
    int result;
    do {
      result = getSocketChannel().read(inputBuffer);
      if (thisIsTraceLogging) {
        LOG.trace("'{}:' read result='{}'", this, result);
      }
      if (result > 0) {
        return result;
      }
    }
    while (result != -1);
    throw new EOFException("End of stream reading handshake data");
  }

  HandshakeStatus doHandshakeWrite(long writeTimeout) throws IOException {
    if (thisIsTraceLogging) {
      LOG.trace("'{}:' doHandshakeWrite starting", this);
    }
    final ByteBuffer outputBuffer = directBufferPool().provide(outboundPacketSize);
    try {
      while (true) {
        // Wrapping an empty source makes the engine emit only handshake messages.
        final SSLEngineResult sslResult = wrap(EMPTY_BYTE_BUFFER, outputBuffer);
        final HandshakeStatus handshakeStatus = sslResult.getHandshakeStatus();
        if (sslResult.getStatus() == Status.OK) {
          if (handshakeStatus == HandshakeStatus.NEED_TASK) {
            executeDelegatedTask();
            // Returns after running tasks, leaving the next step to the status the caller sees.
            return sslEngine.getHandshakeStatus();
          }
          else {
            flush(outputBuffer, writeTimeout);
            // wrap flipped the buffer for flushing; clear it before the engine writes into it
            // again.
            outputBuffer.clear();
            if (handshakeStatus == HandshakeStatus.NEED_WRAP) {
              continue;
            }
            return handshakeStatus;
          }
        }
        else {
          throw new SSLException("Handshaking error: Status: " + sslResult.getStatus()
              + " Handshake status: " + handshakeStatus);
        }
      }
    }
    finally {
      directBufferPool().release(outputBuffer);
    }
  }

  @Override
  public int write(ByteBuffer buffer, long writeTimeout) throws IOException {
    int bytesConsumed = 0;
    while (buffer.hasRemaining()) {
      // A fresh packet-sized buffer each pass, so one wrap of up to one record always fits; wrap
      // throws on any status but OK.
      final ByteBuffer outputBuffer = directBufferPool().provide(outboundPacketSize);
      try {
        final SSLEngineResult result = wrap(buffer, outputBuffer);
        super.write(outputBuffer, writeTimeout);
        bytesConsumed += result.bytesConsumed();
      }
      finally {
        directBufferPool().release(outputBuffer);
      }
    }
    // Counts plaintext bytes consumed, not encrypted bytes written.
    return bytesConsumed;
  }

  @Override
  public boolean nonBlockingWriteImmediate(ByteBuffer buffer, DirectByteBufferPool directBufferPool) throws IOException {
    // Part of the caller's buffer may be kept as remainingBuffer after this returns.
    assert !buffer.isDirect() : buffer;
    // Pending encrypted and unwrapped data must go out first so records leave in order.
    nonBlockingFlush(directBufferPool);

    // attempt for all the data to be written

    if (remainingBuffer != null) {
      // Earlier data is still waiting, so new data is queued behind it rather than encrypted out
      // of order.
      remainingBuffer = accumulateOverflowBuffer(buffer, remainingBuffer);
      return false;
    }

    final ByteBuffer outputBuffer = directBufferPool.provide(outboundPacketSize);
    try {
      wrapAll(buffer, outputBuffer);
    }
    catch (IOException ioe) {
      // On success, outputBuffer is handed to the superclass write; it is only released here on
      // failure.
      directBufferPool.release(outputBuffer);
      throw ioe;
    }
    if (buffer.hasRemaining()) {
      // dst filled before all input was wrapped; the rest is sent on a later flush.
      remainingBuffer = buffer;
    }

    final boolean fullyWritten = super.nonBlockingWriteImmediate(outputBuffer, directBufferPool);
    return fullyWritten && !buffer.hasRemaining();
  }

  private static ByteBuffer accumulateOverflowBuffer(ByteBuffer buffer, ByteBuffer overflow) {
    if (overflow.capacity() - overflow.limit() >= buffer.remaining()) {
      final int start = overflow.position();
      overflow.position(overflow.limit());
      overflow.limit(overflow.capacity());
      overflow.put(buffer);
      overflow.flip();
      overflow.position(start);
      return overflow;
    }
    // There is not enough room after the limit, so a heap buffer is made for both. For example, 10
    // bytes pending plus 5 new gives a 15-byte buffer.
    final ByteBuffer overflowBuffer = ByteBuffer.allocate(overflow.remaining() + buffer.remaining());
    overflowBuffer.put(overflow);
    overflowBuffer.put(buffer);
    overflowBuffer.flip();
    return overflowBuffer;
  }

  @Override
  public boolean nonBlockingFlush(DirectByteBufferPool directPool) throws IOException {
    // Encrypted bytes already queued below must be written before more plaintext is wrapped.
    if (!super.nonBlockingFlush(directPool)) {
      return false;
    }
    final ByteBuffer rb = remainingBuffer;
    if (rb == null) {
      return true;
    }

    final ByteBuffer outputBuffer = directPool.provide(outboundPacketSize);
    try {
      wrapAll(rb, outputBuffer);
    }
    catch (IOException ioe) {
      directPool.release(outputBuffer);
      throw ioe;
    }
    // Cleared only when fully wrapped; a partly wrapped buffer stays pending.
    if (!rb.hasRemaining()) {
      remainingBuffer = null;
    }
    final boolean fullyWritten = super.nonBlockingWriteImmediate(outputBuffer, directPool);
    return fullyWritten && !rb.hasRemaining();
  }

  /**
   * Loop through SSL unwrap until there is no more data.
   *
   * @param src byte buffer containing encrypted data received on an SSL channel.
   * @param dst byte buffer to receive the decrypted plaintext data.
   * @throws SSLException
   *   Upon error receiving an SSLEngineResult status from unwrap.
   */
  private SSLEngineResult unwrapAll(final ByteBuffer src, final ByteBuffer dst) throws SSLException {
    while (true) {
      final SSLEngineResult result = unwrap(src, dst);
      switch (result.getStatus()) {
        case OK:
          HandshakeStatus handshakeStatus = result.getHandshakeStatus();
          if (handshakeStatus == HandshakeStatus.NEED_TASK) {
            executeDelegatedTask();
          }
          // Nothing is left after the compact, so there is nothing more to unwrap.
          if (src.position() == 0) {
            return result;
          }
          // Back to read mode so the remaining bytes can be unwrapped in the next pass.
          src.flip();
          break;

        case BUFFER_UNDERFLOW:
        case CLOSED:
          return result;

        // dst is full; the result is returned and unconsumed bytes stay in src for a later call.
        case BUFFER_OVERFLOW:
          if (thisIsDebugLogging) {
            LOG.debug("SSL Buffer Full plain={} encrypted={} - try increasing input buffer size", dst, src);
          }
          return result;

        default:
          throw new SSLException("Unwrap error: " + result.getStatus());
      }
    }
  }

  /**
   * Unwrap encrypted data.
   * This method does not do (delegated) task execution.
   * It is up to the caller to manage that.
   *
   * @param src
   * @param dst
   * @return SSLEngineResult
   * @throws SSLException
   */
  @SuppressFBWarnings(value="DCN_NULLPOINTER_EXCEPTION")
  private SSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
    if (thisIsTraceLogging) {
      LOG.trace("'{}:' start unwrap - src: '{}',  dst: '{}'", this, src, dst);
    }
    // The sentinels are zero-length read-only buffers and must never be passed to the engine.
    assert src != RESERVED : "RESERVED";
    assert src != NO_INBOUND_BUFFER : "NO_INBOUND_BUFFER";
    try {
      final SSLEngineResult result = sslEngine.unwrap(src, dst);
      // Compacting leaves src in write mode, with unconsumed bytes moved to the start. Position 0
      // therefore means everything was consumed, and callers must flip before unwrapping again.
      src.compact();
      if (thisIsTraceLogging && LOG.isTraceEnabled()) {
        final int bytesProduced = result.bytesProduced();
        LOG.trace("'{}:' after unwrap - src: '{}' dst: '{}' consumed: '{}' produced: '{}' status: '{}' handshakeStatus: '{}'",
            this, src, dst, result.bytesConsumed(), result.bytesProduced(), result.getStatus(), result.getHandshakeStatus());
        if (bytesProduced > 0) {
          // Steps back over the produced bytes and reads them again for logging, so dst's position
          // ends where unwrap left it.
          dst.position(dst.position()-bytesProduced);
          final byte[] producedBytes = new byte[bytesProduced];
          dst.get(producedBytes);
          LOG.trace("{}: '{}'", this, bytesUTF8ToString(producedBytes));
        }
      }
      return result;
    }
    catch (NullPointerException npe) {
      // report a failure inside the engine as an SSLException
      throw new SSLException(npe);
    }
  }

  /**
   * Wrap plaintext into encrypted data
   * <p/>
   * This method does not do (delegated) task execution.
   * It is up to the caller to manage that.
   *
   * @param src
   * @param dst
   * @return SSLEngineResult
   * @throws SSLException
   */
  private SSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
    final SSLEngineResult result = sslEngine.wrap(src, dst);
    if (result.getStatus() != SSLEngineResult.Status.OK) {
      throw new SSLException("SSL Wrap result [" + result + "]");
    }
    dst.flip();
    return result;
  }

  private SSLEngineResult doWrap(ByteBuffer src, ByteBuffer dst) throws SSLException {
    final SSLEngineResult result = sslEngine.wrap(src, dst);
    if (thisIsTraceLogging && LOG.isTraceEnabled()) {
      LOG.trace("'{}:' after wrap - src: '{}' dst: '{}' consumed: '{}' produced: '{}' status: '{}' handshakeStatus: '{}'",
          this, src, dst, result.bytesConsumed(), result.bytesProduced(), result.getStatus(), result.getHandshakeStatus());
    }
    return result;
  }

  /**
   * Loop through wrap until there is no more data.
   *
   * @param src ByteBuffer containing plaintext data to be sent over on an SSL channel.
   * @param dst ByteBuffer to receive the transformed data that has been encrypted.
   * @throws SSLException
   *   If the engine was closed before all the data could be wrapped.
   */
  private void wrapAll(ByteBuffer src, ByteBuffer dst) throws SSLException {
    // Wraps until the source is empty or a status other than OK, such as a full dst, stops the
    // loop.
    SSLEngineResult result = doWrap(src, dst);
    while (true) {
      if (!src.hasRemaining()) {
        break;
      }
      if (result.getStatus() == Status.OK) {
        result = doWrap(src, dst);
      }
      else {
        break;
      }
    }
    // A full dst is not an error here; the leftover is left in src for the caller. Only a closed
    // engine with data left is.
    if (src.hasRemaining() && result.getStatus() == Status.CLOSED) {
      throw new SSLException("SSLEngine was closed while trying to flush data");
    }
    dst.flip();
  }

  /**
   * Execute delegated tasks.
   */
  private void executeDelegatedTask() {
    while (true) {
      final Runnable runnable = sslEngine.getDelegatedTask();
      if (runnable == null) {
        return;
      }
      // Tasks run on the calling thread, one after another, until the engine has none left.
      runnable.run();
    }
  }

  @Override
  protected boolean hasRemainingOutputData() {
    return super.hasRemainingOutputData() ||
        remainingBuffer != null;
  }

  @Override
  protected void doClose() {
    try {
      if (hasRemainingOutputData()) {
        LOG.warn("IO_NIO_SSL_CLOSE_ERROR", this);
      }
      final SSLEngine engine = sslEngine;
      // closeInbound throws SSLException when the peer's close message was not received; the
      // finally still closes the channel and frees the buffer.
      engine.closeOutbound();
      engine.closeInbound();
    }
    catch (SSLException ex) {
      LOG.debug("Error shutting down SSL engine {}", this, ex);
    }
    finally {
      super.doClose();
      releaseInboundBuffer();
    }
  }

  @Override
  @MultiplexerOnly
  protected boolean doCloseOutbound(DirectByteBufferPool directByteBufferPool) throws IOException {
    try {
      // Data already queued must be sent before the close message, or the peer would see it after
      // the close.
      if (hasRemainingOutputData() && !nonBlockingFlush(directByteBufferPool)) {
        return false;
      }
      final SSLEngine engine = sslEngine;
      engine.closeOutbound();
      if (!engine.isOutboundDone() && isOpen()) {
        LOG.trace("Writing close handshake {}", this);
        // After closeOutbound, wrapping an empty buffer makes the engine produce its close
        // message. false means the caller should retry later.
        if (!nonBlockingWriteImmediate(EMPTY_BYTE_BUFFER, directByteBufferPool)) {
          LOG.trace("Could not fully flush close handshake {}", this);
          return false;
        }
      }
      try {
        super.doCloseOutbound(directByteBufferPool);
      }
      catch (IOException ignore) {
        DiffusionInterruptedException.ioException(ignore);
      }
      LOG.trace("SSL outbound connection closed normally {}", this);
      return true;
    } catch (IOException ioe) {
      // The underlying outbound side is closed even when the TLS close fails.
      super.doCloseOutbound(directByteBufferPool);
      throw ioe;
    }
  }

  @Override
  @MultiplexerOnly
  protected void doCloseInbound() {
    try {
      sslEngine.closeInbound();
      LOG.trace("SSL inbound connection closed normally {}", this);
    }
    catch (SSLException ssle) {
      LOG.trace("SSL inbound connection closed exceptionally {}", this, ssle);
      // ignore - raised when the peer's close message was not received
    }
    super.doCloseInbound();
    releaseInboundBuffer();
  }

  @Override
  @MultiplexerOnly
  public ByteBuffer bufferForWriting(DirectByteBufferPool directPool, int minimumCapacity) {
    // A heap buffer, as nonBlockingWriteImmediate asserts.
    return allocate(minimumCapacity);
  }

  @Override
  public ByteBuffer bufferForReading(int minimumCapacity) {
    // At least the session's application buffer size, so unwrapping one full record cannot
    // overflow the destination.
    return allocate(max(minimumReadBufferSize, minimumCapacity));
  }

  @Override
  public int minimumReadBufferSize() {
    return minimumReadBufferSize;
  }

  /**
   * Let go of inbound buffer.
   *
   * @param encrypted
   */
  private void returnInboundBuffer(ByteBuffer encrypted) {
    // unwrap compacts its source, so position is the count of unconsumed encrypted bytes. Those
    // are kept for the next read; an empty buffer goes back to the pool.
    if (encrypted.position() > 0) {
      // No CAS is needed: only the thread holding RESERVED reaches this point.
      INBOUND_BUFFER.lazySet(this, encrypted);
    }
    else {
      directBufferPool().release(encrypted);
      INBOUND_BUFFER.lazySet(this, NO_INBOUND_BUFFER);
    }
  }

  /**
   * Reserve encryptedInboundBuffer for use, creating it if necessary
   *
   * @return ByteBuffer
   * @throws ClosedChannelException
   */
  private ByteBuffer reserveInboundBuffer() throws ClosedChannelException {
    // The field has four states: NO_INBOUND_BUFFER (none held), RESERVED (a reader holds it), null
    // (released on close) or a buffer holding leftover encrypted bytes. The sentinels are told
    // apart by identity only.
    while (true) {
      final ByteBuffer eib = encryptedInboundBuffer;
      if (eib == null) {
        throw new ClosedChannelException();
      }
      // Another reader holds the buffer; spin until it is returned or released.
      if (eib == RESERVED) {
        // held by another reader, spin and retry
      }
      else {
        if (casInboundBuffer(eib, RESERVED)) {
          // A buffer is only taken from the pool when no leftover encrypted bytes were kept.
          if (eib == NO_INBOUND_BUFFER) {
            return directBufferPool().provide(inboundPacketSize);
          }
          return eib;
        }
      }
    }
  }

  /**
   * Clean up the inbound buffer, freeing up resources.
   */
  private void releaseInboundBuffer() {
    while (true) {
      final ByteBuffer eib = encryptedInboundBuffer;
      // A reader holds the buffer; its own finally block releases it once it sees the channel
      // closed.
      if (eib == RESERVED) {
        return;
      }
      // Setting null makes any later reserveInboundBuffer throw ClosedChannelException.
      if (casInboundBuffer(eib, null)) {
        if (eib != null) {
          directBufferPool().release(eib);
        }
        return;
      }
    }
  }

  private boolean casInboundBuffer(ByteBuffer expectedBuffer, ByteBuffer newBuffer) {
    return INBOUND_BUFFER.compareAndSet(this, expectedBuffer, newBuffer);
  }


}
