package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.datatype.Bytes;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

/**
 * An abstract, immutable representation of a sequence of octets.
 *
 *
 */
public interface IBytes extends Bytes {

    /**
     * Get a byte array representing the binary form of the given {@link Bytes}.
     *
     * @param bytes a {@link Bytes instance}
     * @return a byte array representing the binary form of the given {@link Bytes}
     */
    public static byte[] toByteArray(Bytes bytes) {
        // IBytes may return its internal array, so callers must not modify the result.
        if (bytes instanceof IBytes) {
            return ((IBytes) bytes).toByteArrayInternal();
        }
        return bytes.toByteArray();
    }

    /**
     * Get an {@link IBytes} representing the binary form of the given {@link Bytes}.
     *
     * @param bytes a {@link Bytes instance}
     * @return an {@link IBytes} backing the {@link Bytes}
     */
    public static IBytes toIBytes(Bytes bytes) {
        if (bytes instanceof IBytes) {
            return (IBytes) bytes;
        }
        // A non-IBytes value is copied into a fresh array and wrapped.
        return toIBytes(bytes.toByteArray());
    }

    /**
     * Get an {@link IBytes} backed by the given byte array
     *
     * @param bytes a byte array
     * @return an {@link IBytes} backed by the given byte array
     */
    public static IBytes toIBytes(byte[] bytes) {
        return ArrayIBytes.toArrayIBytes(bytes);
    }

    /**
     * An empty {@link IBytes} instance.
     */
    public static final IBytes EMPTY_BYTES = new EmptyIBytes();

    /**
     * Write the contents of this {@link IBytes} into a {@link ByteBuffer}.
     *
     * @param buffer The {@link ByteBuffer} to write the bytes to
     * @throws BufferOverflowException If target buffer's remaining bytes are fewer than this {@link IBytes}'s bytes
     * @throws ReadOnlyBufferException If target buffer is read-only
     */
    public void copyTo(ByteBuffer buffer) throws BufferOverflowException, ReadOnlyBufferException;

    @Override
    IBytesInputStream asInputStream();

    /**
     * Get a {@code byte[]} that represents the binary form of this instance.
     * <p>
     * To allow any implementation-specific optimisation, the returned array is
     * only guaranteed to be up-to-date as long as this instance exists in its
     * current form (i.e. mutation operations may return a new instance).
     *
     * @return a {@code byte[]} that represents the binary form of this instance
     */
    public byte[] toByteArrayInternal();

    /**
     * Append the hexadecimal form of this {@link IBytes} to a {@link StringBuilder}.
     *
     * @param sb a {@link StringBuilder} to append the hexadecimal string to
     * @param limit the maximum number of bytes to append
     */
    public void appendHex(StringBuilder sb, int limit);

    /**
     * Check this {@link IBytes} contains a given
     * subsequence starting at a given offset.
     *
     * @param subValue the subsequence to check for
     * @param start the location of the subsequence
     * @return true if the subsequence occurs at the given location
     */
    public boolean contains(IBytes subValue, int start);

    /**
     * Check whether this {@link IBytes} shares any bytes with another.
     *
     * @param other the other {@link IBytes} to check
     * @return true if this {@link IBytes} shares any bytes with the other
     */
    public boolean sharesBytesWith(IBytes other);

    /**
     * Check whether the binary form of this {@link IBytes} is equivalent to that of another.
     *
     * @param other the other {@link IBytes} to check
     * @return true if the binary form of this {@link IBytes} is equivalent to that of another
     */
    public boolean equalBytes(IBytes other);

}
