package com.dortaria.diffusion.io.encoding;

import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocal;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.FastEncoder;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Encoded binary data protocol.
 *
 */
public final class EncodedDataCodec {
  // Fast thread local byte array for reuse
  private static final FastThreadLocal<byte[]> THREAD_LOCAL_BYTE_ARRAY =
      FastThreadLocal.withInitial(() -> new byte[64]);

  private EncodedDataCodec() {
    // Prevent instances
  }

  /**
   * Write an byte.
   *
   * @param out the output
   * @param value the value to write
   * @throws IOException if one writing value
   * @throws NullPointerException if {@code out} is {@code null}
   */
  public static void writeByte(final OutputStream out, final byte value) throws IOException {
    out.write(value);
  }

  /**
   * Read an byte.
   *
   * @param in the input
   * @return the value read
   * @throws IOException if the input ended
   * @throws NullPointerException if {@code in} is {@code null}
   */
  public static byte readByte(final InputStream in) throws IOException {
    final int i = in.read();
    // read() returns -1 at end of stream. Values 0 to 255 are then narrowed to a signed byte.
    if (i == -1) {
      throw new IOException("Stream exhausted");
    }
    return (byte) i;
  }

  /**
   * Write an int of up to 32 bits.
   *
   * @param out the output
   * @param value the value to write
   * @throws IOException if one writing value
   * @throws NullPointerException if {@code out} is {@code null}
   */
  public static void writeInt32(final OutputStream out, final int value) throws IOException {
    int v = value;
    for (;;) {
      // The int is widened to long for this test, so a negative value never passes it until the
      // unsigned shift below has cleared the sign bits. Example: 300 is written as 0xAC then 0x02.
      if ((v & ~0x7FL) == 0) {
        out.write(v);
        return;
      }
      else {
        out.write((v & 0x7F) | 0x80);
        // The shift must be unsigned. With a signed shift a negative value would keep its sign
        // bits and the loop would never end. With this shift every negative int takes exactly 5
        // bytes.
        v >>>= 7;
      }
    }
  }

  /**
   * Read an int of up to 32 bits.
   *
   * @param in the input
   * @return the value read
   * @throws IOException if the input ended
   * @throws NullPointerException if {@code in} is {@code null}
   */
  public static int readInt32(final InputStream in) throws IOException {
    int result = 0;
    // Shifts 0, 7, 14, 21 and 28 allow at most 5 bytes. A fifth byte that still has its
    // continuation bit set is rejected as malformed.
    for (int shift = 0; shift < 32; shift += 7) {
      final byte i = readByte(in);
      // At shift 28, only the low 4 bits of the byte fit in the int. Any higher bits are dropped
      // without an error.
      result |= (i & 0x7F) << shift;
      if ((i & 0x80) == 0) {
        return result;
      }
    }
    throw new IOException("Malformed int32");
  }

  /**
   * Write an int of up to 32 bits.
   *
   * @param out the output
   * @param value the value to write
   * @throws BufferOverflowException if one writing value
   * @throws NullPointerException if {@code out} is {@code null}
   */
  public static void writeInt32(final ByteBuffer out, final int value) {
    int v = value;
    for (;;) {
      if ((v & ~0x7FL) == 0) {
        out.put((byte) v);
        return;
      }
      else {
        out.put((byte) ((v & 0x7F) | 0x80));
        v >>>= 7;
      }
    }
  }

  /**
   * Read an int of up to 32 bits.
   *
   * @param in the input
   * @return the value read
   * @throws BufferUnderflowException if the input ended
   */
  public static int readInt32(final ByteBuffer in) throws IOException {
    int result = 0;
    for (int shift = 0; shift < 32; shift += 7) {
      // Unlike the stream version, running out of input here throws BufferUnderflowException, not
      // IOException.
      final byte i = in.get();
      result |= (i & 0x7F) << shift;
      if ((i & 0x80) == 0) {
        return result;
      }
    }
    throw new IOException("Malformed int32");
  }

  /**
   * Get the encoded length of an int of up to 32 bits.
   *
   * @param v the value
   * @return the encoded length
   */
  public static int lengthOfEncodedInt32(final int v) {
    // Negative values always take 5 bytes, matching writeInt32. The limits are 2^7, 2^14, 2^21 and
    // 2^28.
    if (v < 0) {
      return 5;
    }
    else if (v < 0x80) {
      return 1;
    }
    else if (v < 0x4000) {
      return 2;
    }
    else if (v < 0x200000) {
      return 3;
    }
    else if (v < 0x10000000) {
      return 4;
    }
    else {
      return 5;
    }
  }

  /**
   * Write an long of up to 64 bits.
   *
   * @param out the output
   * @param value the value to write
   * @throws IOException if one writing value
   * @throws NullPointerException if {@code out} is {@code null}
   */
  public static void writeInt64(final OutputStream out, final long value) throws IOException {
    long v = value;
    for (;;) {
      if ((v & ~0x7FL) == 0) {
        out.write((int) v);
        return;
      }
      else {
        out.write(((int) (v & 0x7F)) | 0x80);
        v >>>= 7;
      }
    }
  }

  /**
   * Read an long of up to 64 bits.
   *
   * @param in the input
   * @return the value read
   * @throws IOException if the input ended
   */
  public static long readInt64(final InputStream in) throws IOException {
    long result = 0;
    // Shifts 0 to 63 in steps of 7 give 10 iterations, the most a long can need.
    for (int shift = 0; shift < 64; shift += 7) {
      final byte i = readByte(in);
      // The cast to long must come before the shift. An int shift uses only the low 5 bits of the
      // count, which would put high groups in the wrong place. At shift 63 only the lowest bit
      // survives.
      result |= (long) (i & 0x7F) << shift;
      if ((i & 0x80) == 0) {
        return result;
      }
    }
    throw new IOException("Malformed int64");
  }

  /**
   * Write a double
   *
   * @param out the output
   * @param value the value to write
   * @throws IOException if one writing value
   * @throws NullPointerException if {@code out} is {@code null}
   */
  public static void writeDouble(final OutputStream out, final double value) throws IOException {
    // The raw IEEE bits are written as a varint, so short encodings are rare. For example, 1.0 has
    // bits 0x3FF0000000000000, which take 9 bytes, and any double with the sign bit set takes 10.
    writeInt64(out, Double.doubleToLongBits(value));
  }

  /**
   * Read a double
   *
   * @param in the input
   * @return the value read
   * @throws IOException if the input ended
   */
  public static double readDouble(final InputStream in) throws IOException {
    return Double.longBitsToDouble(readInt64(in));
  }


  /**
   * Get the encoded length of a long of up to 64 bits.
   *
   * @param v the value
   * @return the encoded length
   */
  public static int lengthOfEncodedInt64(final long v) {
    // Negative longs take 10 bytes. Any non-negative long fits in 9, because 9 × 7 = 63 bits.
    if (v < 0) {
      return 10;
    }
    else if (v < 0x80L) {
      return 1;
    }
    else if (v < 0x4000L) {
      return 2;
    }
    else if (v < 0x200000L) {
      return 3;
    }
    else if (v < 0x10000000L) {
      return 4;
    }
    else if (v < 0x800000000L) {
      return 5;
    }
    else if (v < 0x40000000000L) {
      return 6;
    }
    else if (v < 0x2000000000000L) {
      return 7;
    }
    else if (v < 0x100000000000000L) {
      return 8;
    }
    else {
      return 9;
    }
  }

  /**
   * Write a byte array.
   *
   * @param out the output
   * @param bytes the value to write
   * @throws IOException if one writing value
   * @throws NullPointerException if {@code out} or {@code bytes} is {@code null}
   */
  public static void writeByteArray(final OutputStream out, final byte[] bytes)
      throws IOException {
    writeInt32(out, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  /**
   * Read a byte array.
   *
   * @param in the input
   * @return the byte array read
   * @throws IOException if a read error occurs
   * @throws NullPointerException if {@code in} is {@code null}
   */
  public static byte[] readByteArray(final InputStream in) throws IOException {
    // The length is checked before any allocation, so a negative prefix fails here rather than
    // reaching the array read.
    return IOUtils.readByteArray(in, readLength(in));
  }

  /**
   * Read a length prefix.
   *
   * @param in the input
   * @return the non-negative length read
   * @throws IOException if the input ended or the length is negative
   */
  private static int readLength(final InputStream in) throws IOException {
    final int length = readInt32(in);
    // A 5-byte varint can decode to a negative int. writeByteArray and writeString never produce
    // one, so a negative value means the input is corrupt.
    if (length < 0) {
      throw new IOException("Malformed length " + length);
    }
    return length;
  }

  /**
   * Write a String in UTF-8 format.
   *
   * @param out the output
   * @param s the String to write
   * @throws IOException if one writing value
   * @throws NullPointerException if {@code out} or {@code s} is {@code null}
   */
  public static void writeString(final OutputStream out, final String s) throws IOException {
    // The prefix is the UTF-8 byte count, not the char count, because readString reads exactly
    // this many bytes.
    writeInt32(out, FastEncoder.utf8Length(s));
    FastEncoder.utf8Encode(s, out);
  }

  /**
   * Read a UTF-8 String.
   *
   * @param in the input
   * @return the String read
   * @throws IOException if a read error occurs
   * @throws NullPointerException if {@code in} is {@code null}
   */
  public static String readString(final InputStream in) throws IOException {
    final int length = readLength(in);
    // The shared buffer may be longer than the string and holds stale bytes, so only the first
    // length bytes are read and decoded.
    final byte[] bytes = temporaryBytes(length);
    IOUtils.readByteArray(in, bytes, length);
    return CharsetUtils.bytesUTF8ToString(bytes, 0, length);
  }

  /**
   * Get a temporary byte array of the required length. The length will be equal to or longer than
   * the {@code required}; the array contents are invalid. NB Users must no hold references to the
   * returned byte array.
   *
   * @param required the required length in bytes
   * @return the temporary byte array
   */
  private static byte[] temporaryBytes(final int required) {
    final byte[] temporary = THREAD_LOCAL_BYTE_ARRAY.get();
    // The buffer only grows. After one long string, the thread keeps a buffer of that size for the
    // rest of its life.
    if (temporary.length >= required) {
      return temporary;
    }
    else {
      final byte[] newBuffer = new byte[required];
      THREAD_LOCAL_BYTE_ARRAY.set(newBuffer);
      return newBuffer;
    }
  }

  /**
   * Write a boolean.
   *
   * @param out the output
   * @param value the value to write
   * @throws IOException if one writing value
   * @throws NullPointerException if {@code out} is {@code null}
   */
  public static void writeBoolean(final OutputStream out, final boolean value)
      throws IOException {
    // Only 0 and 1 are written. readBoolean rejects every other byte.
    out.write((value ? 1 : 0));
  }

  /**
   * Read a boolean.
   *
   * @param in the input
   * @return the boolean read
   * @throws IOException if the input ended or a malformed boolean value was found
   * @throws NullPointerException if {@code in} is {@code null}
   */
  public static boolean readBoolean(final InputStream in) throws IOException {
    final byte b1 = readByte(in);
    if (b1 == 0) {
      return false;
    }
    if (b1 == 1) {
      return true;
    }
    throw new IOException("Malformed boolean");
  }
}
