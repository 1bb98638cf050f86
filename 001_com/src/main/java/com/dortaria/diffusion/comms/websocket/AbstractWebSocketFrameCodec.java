package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;
import com.dortaria.diffusion.utils.unsafe.UnsafeDirectByteBuffer;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntFunction;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes WebSocket frames.
 */
public abstract class AbstractWebSocketFrameCodec<R, M extends Message, T extends Exception> {

  /**
   * This is the byte offset of element 0 in a byte array, used to turn heap-buffer offsets into
   * addresses for alignment checks.
   */
  private static final int ARRAY_BASE_OFFSET = UnsafeAccess.UNSAFE.arrayBaseOffset(byte[].class);

  /**
   * This is read once at class load. It only affects servers: an unmasked client frame is rejected
   * only when the property is true.
   */
  private static final boolean REQUIRE_WEBSOCKET_MASK = Boolean.parseBoolean(
      System.getProperty("diffusion.connection.websockets.requireMask", "false"));

  private static final Logger LOG = LoggerFactory.getLogger(AbstractWebSocketFrameCodec.class);

  /**
   * The weight applied when checking whether we think the count of fragments
   * might be processed in acceptable time or space.
   */
  private static final int FRAGMENT_WEIGHT = Integer.getInteger("diffusion.ws.fragmentweight", 50);

  @FunctionalInterface
  public interface Delegate<R, T extends Exception> {
    R apply(ByteBuffer payload, int unusedWsFrameDataLength) throws T;
  }

  private final Delegate<R, T> delegate;
  private final int maximumMessageSize;
  private final boolean isClient;

  public AbstractWebSocketFrameCodec(
      Delegate<R, T> delegate,
      int maximumMessageSize,
      boolean isClient) {
    this.delegate = delegate;
    this.maximumMessageSize = maximumMessageSize;
    this.isClient = isClient;
  }

  /**
   * Signals that a request should be silently discarded and not passed on or returned.
   *
   * @return the equivalent of a {@code null} return.
   */
  protected abstract R discarded();

  /**
   * @return the value used to indicate that there was insufficient data available to process.
   */
  protected abstract R insufficientData();

  /**
   * Write the given message.
   * @param buffer the buffer
   * @param message the message to write
   * @param connectionInfo the connection information
   */
  protected abstract void writeMessage(final ByteBuffer buffer, final M message, final ConnectionInfo connectionInfo);

  /**
   * Call the delegate.
   *
   * @param payload The data to use as the input
   * @param wsFrameDataLength the length of the WebSocket framing around the payload
   *
   * @return The response of the delegate or {@link #insufficientData()} if the delegate returned this to signal not
   *         enough input data was provided.
   *
   * @throws T Thrown if the delegate throws
   */
  protected R callDelegate(final ByteBuffer payload, int wsFrameDataLength) throws T {
    return delegate.apply(payload, wsFrameDataLength);
  }

  /**
   * Attempt to process a WebSocket message from raw (WebSocket) data.
   *
   * <p>Effects: If there was enough data to process a WebSocket message, the input buffer is
   * updated so it is positioned at the start of the next WebSocket frame or the limit if
   * there is no remaining valid data.
   *
   * <p>If there was not enough data yet then the buffer has {@link ByteBuffer#compact() compact}
   * called and is left ready to accept more data with {@link ByteBuffer#position()} the count
   * of bytes remaining.
   *
   * @param buffer The buffered data currently available
   * @param closeFrameHandler handle the closing frame.
   *
   * @return The result of processing the message(s) (if any), or an indication that the data
   * was not sufficient to produce a whole message.
   * @throws DeserialisationException if the data was not a well-formed WebSocket stream
   * @throws T from the delegate
   */
  public final R readFrame(ByteBuffer buffer, IntFunction<R> closeFrameHandler)
      throws DeserialisationException, T {

    // If the frame is incomplete, the position is restored to here so that compact keeps the
    // partial frame for the next read.
    final int start = buffer.position();
    try {
      WebSocketFrameData frame = parseFrame(buffer);

      if (frame == null) {
        buffer.position(start);
        buffer.compact();

        return insufficientData();
      }
      frame.checkInitialOpcode();

      // Fragments are gathered on a slower path. The payload is not unmasked here; that happens
      // once all fragments have arrived.
      if (!frame.isFin()) {
        // Turns out this is a fragment, so handle that instead
        return handleFragment(frame, buffer, closeFrameHandler);
      }

      // Unmask the payload data in place
      frame.maskPayload(buffer);

      // The limit is narrowed to this frame so that control handling and the delegate cannot read
      // into the next frame. The outer limit is restored afterwards.
      final int oldLimit = buffer.limit();
      int nextFrame = frame.nextFrame();
      buffer.limit(nextFrame);

      // Null means this is not a control frame and goes to the delegate. Close, ping and pong
      // return here.
      R controlResult = handleControlFrame(frame.opcode(), buffer, closeFrameHandler);

      if (controlResult != null) {
        buffer.limit(oldLimit).position(nextFrame);

        return controlResult;
      }

      // The last argument is the number of framing bytes, from the frame start to the payload
      // start.
      return callDelegate(buffer, nextFrame, oldLimit, buffer.position() - start);

    } catch (BufferUnderflowException e) {
      buffer.position(start);
      buffer.compact();

      return insufficientData();
    }
  }

  /**
   * This leaves the buffer positioned at the next frame, except when the delegate needs more data
   * and nothing follows this frame.
   */
  private R callDelegate(ByteBuffer payload, int nextFrame, int outerLimit, int wsDataLength) throws T {
    R result = callDelegate(payload, wsDataLength);

    // When further frames follow, a payload the delegate cannot complete is dropped, so that the
    // following frames are not blocked.
    if (result == insufficientData()) {
      // Need to reset position, limit, and compact the buffer to get more data
      if (nextFrame < outerLimit) {
        payload.limit(outerLimit).position(nextFrame);
        return discarded();
      }
      // With no later frames, the buffer is cleared so that the next read writes from the start.
      payload.clear();
      return insufficientData();
    }

    payload.limit(outerLimit).position(nextFrame);
    return result;
  }

  private R handleControlFrame(byte opcode, ByteBuffer payloadData, IntFunction<R> closeFrameHandler) {
    switch (opcode) {
      case 8: // connection close
        // A close frame with fewer than 2 payload bytes reports 1005.
        int responseCode = readResponseCode(payloadData);
        return closeFrameHandler.apply(responseCode);

      case 9: // ping
        LOG.trace("Ignoring PING frame");
        return discarded();

      case 10: // pong
        LOG.trace("Ignoring PONG frame");
        return discarded();

      default:
        return null;
    }
  }

  /**
   * This method handles the case the first frame has not got the FIN flag set.
   */
  private R handleFragment(
      final WebSocketFrameData first,
      final ByteBuffer buffer,
      final IntFunction<R> closeFrameHandler)
          throws DeserialisationException, T {
    // Slow path, we have to gather and defragment
    final List<WebSocketFrameData> frames = new ArrayList<>();
    // Only continuation lengths are added later. Control frames interleaved between fragments do
    // not count towards the size limit.
    int combinedLength = first.length();
    frames.add(first);
    buffer.position(first.nextFrame());

    int fragments = 1;

    // Gather all of the following fragmented frames
    while (buffer.hasRemaining()) {
      // An incomplete frame raises an underflow, and readFrame then rewinds to the first fragment,
      // so the whole sequence is parsed again once more data arrives.
      WebSocketFrameData frame = parseFrame(buffer);
      if (frame == null) {
        throw new BufferUnderflowException();
      }

      frames.add(frame);
      buffer.position(frame.nextFrame());

      byte opcode = frame.opcode();

      if (opcode == 0) { // continuation
        combinedLength += frame.length();
        fragments++;

        if (combinedLength > maximumMessageSize) {
          throw MaxMessageSizeException.logWithoutStackTrace("Received fragmented WebSocket data of " +
              combinedLength + " bytes exceeding the configured maximum message size of " +
              maximumMessageSize + " bytes");
        }

        // This _shouldn't_ happen, but it would be a potential denial of service attack
        if (fragments > 3 && FRAGMENT_WEIGHT * fragments > maximumMessageSize) {
          throw new DeserialisationException("Processed fragments exceed allowed complexity: " +
              combinedLength + " bytes split into " + frames.size() + " fragments");
        }

        if (frame.isFin()) {
          // final fragment! Defragment
          return handleCompleteFragmentList(frames, buffer, closeFrameHandler);
        }

      } else if (!isControl(opcode)) {
        throw new DeserialisationException("A frame of opcode "
          + Integer.toHexString(opcode)
          + " has interleaved a fragmented frame message.");
      }
    }

    // There was not enough of the next frame available
    throw new BufferUnderflowException();
  }

  private R handleCompleteFragmentList(
      final List<WebSocketFrameData> frames,
      final ByteBuffer buffer,
      final IntFunction<R> closeFrameHandler)
          throws DeserialisationException, T {

    // The fragment payloads are copied to the front of the buffer, in order. Each copy goes to a
    // position no later than where that payload starts, so bytes still to be read are not
    // overwritten.
    final ByteBuffer combinedPayload = buffer.duplicate();
    // Interleaved control frames are handled in place and are not copied. A close frame ends
    // processing at once.
    combinedPayload.position(0);

    final ByteBuffer framePayload = buffer.duplicate();

    for (WebSocketFrameData frame : frames) {
      framePayload.limit(frame.nextFrame()).position(frame.payloadStart());
      frame.maskPayload(framePayload);

      final R controlResult = handleControlFrame(frame.opcode(), framePayload, closeFrameHandler);

      if (controlResult == null) {
        combinedPayload.put(framePayload);
      } else if (controlResult != discarded()) {
        return controlResult;
      }
    }

    combinedPayload.flip();
    final int nextFrame = framePayload.limit();
    // nextFrame is the end of the last fragment. The framing length is everything in that range
    // that is not payload.
    return callDelegate(combinedPayload, nextFrame, buffer.limit(), nextFrame - combinedPayload.limit());
  }

  private static boolean isControl(final int opCode) {
    switch (opCode) {
      case 8: // connection close
      case 9: // ping
      case 10: // pong
        return true;

      default:
        return false;
    }
  }

  private WebSocketFrameData parseFrame(final ByteBuffer buffer) throws DeserialisationException {
    final byte frameByte = buffer.get();
    final byte lengthAndMask = buffer.get();

    // The low 7 bits of the second byte give the length, or 126 or 127 to select a 16-bit or
    // 64-bit extended length.
    final int length = readMessageLength(buffer, (byte) (0x7F & lengthAndMask));
    final byte opcode = (byte) (frameByte & 0x0F);
    final int mask = readMask(buffer, lengthAndMask);

    // The header has been fully read, but the payload has not arrived yet. Null signals this to
    // the callers.
    if (buffer.remaining() < length) {
      return null;
    }

    return new WebSocketFrameData(frameByte, length, opcode, mask, buffer.position());
  }

  /**
   * Extract the response code from the payload.
   *
   * @param payloadData The buffer containing the payload.
   *
   * @return the response code.
   */
  private static int readResponseCode(ByteBuffer payloadData) {
    // Read the 16bit response code
    if (payloadData.remaining() >= 2) {
      // The response code is an unsigned 16-bit value, so it is masked to avoid a negative int.
      return payloadData.getShort() & 0xFFFF;
    } else {
      // No status code present
      return 1005;
    }
  }

  private int readMessageLength(ByteBuffer buffer, byte lengthLength) throws DeserialisationException {
    final long result;

    if (lengthLength == 126) {
      result = buffer.getShort() & 0xFFFF;
    } else if (lengthLength == 127) {
      result = buffer.getLong();

      // A 64-bit length with the top bit set is negative as a long, so it is rejected.
      if (result < 0) {
        throw new DeserialisationException("Invalid length");
      }

    } else {
      result = lengthLength;
    }

    // A length equal to the maximum is also rejected. This check also keeps the later cast to int
    // within range.
    if (result >= maximumMessageSize) {
      throw MaxMessageSizeException.logWithoutStackTrace(
          "Received WebSocket data frame of " + result +
          " bytes exceeding the configured maximum message size of " +
          maximumMessageSize + " bytes");
    }

    return (int) result;
  }

  private int readMask(ByteBuffer buffer, byte lengthAndMask) throws DeserialisationException {
    // A client must never receive a masked frame. A server reads the 4-byte mask only if the mask
    // bit is set.
    if (isClient) {
      if (hasMask(lengthAndMask)) {
        throw new DeserialisationException("Received masked message from server");
      }
    } else {
      if (hasMask(lengthAndMask)) {
        return buffer.getInt();

      } else if (REQUIRE_WEBSOCKET_MASK) {
        throw new DeserialisationException("Received unmasked message from client");
      }
    }
    return 0;
  }

  private static boolean hasMask(byte lengthAndMaskFlag) {
    return (lengthAndMaskFlag & (byte) 0x80) != 0;
  }

  /**
   * @param payloadSize The size of the payload data
   *
   * @return The length of the WebSocket frame.
   */
  public int wsFrameLength(int payloadSize) {
    // Only a client masks its frames, which adds 4 bytes for the mask.
    int maskSize = isClient ? 4 : 0;

    if (payloadSize < 126) {
      // A 2 byte header and the remaining data.
      return 2 + payloadSize + maskSize;

    } else if (payloadSize < 65536) {
      // A 4 byte extended length header and the remaining data.
      return 4 + payloadSize + maskSize;

    } else {
      // A 10 byte extended length header and the remaining data.
      return 10 + payloadSize + maskSize;
    }
  }

  public void writeFrame(
      ConnectionInfo connectionInfo,
      M message,
      int messageSize,
      ByteBuffer outputBuffer) {
    // -126 is 0x82: FIN set with the binary opcode. Every message is sent as one unfragmented
    // frame.
    outputBuffer.put((byte) -126);

    if (isClient) {
      int mask = ThreadLocalRandom.current().nextInt();
      // -128 sets the mask bit (0x80), which the client must set.
      writeWSFrameLength(outputBuffer, messageSize, (byte) -128);
      outputBuffer.putInt(mask);

      writeMessageWithMask(outputBuffer, message, connectionInfo, mask);

    } else {
      writeWSFrameLength(outputBuffer, messageSize, (byte) 0);

      writeMessage(outputBuffer, message, connectionInfo);
    }
  }

  private static void writeWSFrameLength(ByteBuffer buffer, int length, byte maskFlag) {
    if (length < 126) {
      buffer.put((byte) (maskFlag | (byte) length));

    } else if (length < 65536) {
      buffer.put((byte) (maskFlag | (byte) 126));
      buffer.putShort((short) length);

    } else {
      buffer.put((byte) (maskFlag | (byte) 127));
      // This writes the 64-bit length form, for lengths of 65536 and above.
      buffer.putLong(length);
    }
  }

  void writeMessageWithMask(
      ByteBuffer buffer,
      M message,
      ConnectionInfo connectionInfo,
      int intMask) {
    final int startOffset = buffer.position();

    writeMessage(buffer, message, connectionInfo);

    int endOffset = buffer.position();

    maskRange(buffer, intMask, startOffset, endOffset);
  }

  private static void maskRange(ByteBuffer buffer, int intMask, final int startOffset, final int endOffset) {
    final long address;

    if (buffer.hasArray()) {
      // For a heap buffer the address is relative to the array base, which is enough for the
      // alignment arithmetic modulo 8.
      address = buffer.arrayOffset() + ARRAY_BASE_OFFSET;

    } else {
      address = UnsafeDirectByteBuffer.getAddress(buffer);
    }

    // The 32-bit mask is repeated into both halves of the long, so that 8 bytes can be masked at
    // once.
    final long mask = (((long) intMask) << 32) | (intMask & 0xFFFFFFFFL);

    final int startAlignmentOffset = (int) ((address + startOffset) % 8);
    final int endAlignmentOffset = (int) ((address + endOffset) % 8);

    // Mask the unaligned start bytes using a byte at a time
    final int numLeadingUnalignedBytes = (8 - startAlignmentOffset) % 8;
    final int alignedBytesStartOffset = Math.min(startOffset + numLeadingUnalignedBytes, endOffset);
    maskByteByByte(buffer, mask, startOffset, alignedBytesStartOffset);

    final int alignedBytesEndOffset = Math.max(endOffset - endAlignmentOffset, alignedBytesStartOffset);
    // The mask is rotated by the bytes already used, so that the aligned words stay in phase with
    // the 4-byte mask cycle.
    final long alignedMask = Long.rotateLeft(mask, 8 * numLeadingUnalignedBytes);
    maskAlignedRegion(buffer, alignedMask, alignedBytesStartOffset, alignedBytesEndOffset);
    maskByteByByte(buffer, alignedMask, alignedBytesEndOffset, endOffset);
  }

  private static void maskByteByByte(ByteBuffer buffer, final long mask, final int startOffset, final int endOffset) {
    // Each call only handles a partial word, either a leading or a trailing remainder.
    assert (endOffset - startOffset < 8);

    for (int i = startOffset, maskOffset = 0; i < endOffset; i++, maskOffset += 8) {
      buffer.put(i, (byte) (buffer.get(i) ^ ((byte) (0xFF & (mask >> (56 - maskOffset))))));
    }
  }

  private static void maskAlignedRegion(ByteBuffer buffer, final long mask, final int startOffset, final int endOffset) {
    if (endOffset > startOffset) {
      // Word access uses native order for speed. On little-endian platforms the mask bytes are
      // reversed to match memory order.
      buffer.order(ByteOrder.nativeOrder());
      final long maskLong = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN ? Long.reverseBytes(mask) : mask;

      for (int i = startOffset; i < endOffset; i += 8) {
        buffer.putLong(i, buffer.getLong(i) ^ maskLong);
      }

      // The order is restored to the default big-endian, which the rest of the codec relies on.
      buffer.order(ByteOrder.BIG_ENDIAN);
    }
  }

  /**
   * The parsed header of a websocket frame.
   */
  @Immutable
  private static final class WebSocketFrameData {
    /**
     * The first byte of the frame.
     */
    private final byte frameByte;
    private final int length;
    private final byte opcode;
    private final int mask;
    /**
     * The offset of the payload.
     */
    private final int payloadStart;

    WebSocketFrameData(byte frameByte, int length, byte opcode, int mask, int payloadStart) {
      this.frameByte = frameByte;
      this.length = length;
      this.opcode = opcode;
      this.mask = mask;
      this.payloadStart = payloadStart;
    }

    int length() {
      return length;
    }

    byte opcode() {
      return opcode;
    }

    /**
     * @return The offset of the start of the payload.
     */
    int payloadStart() {
      return payloadStart;
    }

    /**
     * The offset just past this frame's payload, where the next frame's header starts.
     */
    int nextFrame() {
      return payloadStart + length;
    }

    /**
     * @return If this is the final frame for a fragmented message
     */
    boolean isFin() {
      return (frameByte & (byte) 0x80) != 0;
    }

    /**
     * Checks that the opcode is a valid WebSocket frame opcode.
     *
     * @throws DeserialisationException if the opcode is an unknown opcode.
     */
    void checkInitialOpcode() throws DeserialisationException {
      switch (opcode) {
        case 8: // connection close
        case 1: // text
        case 2: // binary
        case 9: // ping
        case 10: // pong
          break;

        default:
          throw new DeserialisationException("A websocket frame ["
              + Integer.toHexString(frameByte)
              + "||"
              + frameByte
              + "] with unknown opcode "
              + Integer.toHexString(opcode)
              + " was received, likely data corruption");
      }
    }

    /**
     * Unmasks the payload in place if the frame is masked. This modifies the content of the buffer.
     */
    void maskPayload(ByteBuffer payloadData) {
      // A mask of 0 means the frame is not masked, so it is left untouched. A random client mask
      // that happens to be 0 is unaffected, because XOR with 0 changes nothing.
      if (mask != 0) {
        maskRange(payloadData, mask, payloadStart, payloadStart + length);
      }
    }
  }
}
