package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.utils.FastEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An {@link OutputStream} that writes to an internal buffer whose content
 * can be transferred to an immutable {@link IBytes} instance by a call
 * to {@link #toIBytes()}.
 *
 *
 */
public abstract class IBytesOutputStream extends OutputStream {

    /**
     * Transfer the contents of this {@link IBytesOutputStream} to an
     * immutable {@link IBytes} instance.
     *
     * @return an immutable {@link IBytes} instance of the
     * data currently in the buffer
     */
    public abstract IBytes toIBytes();

    /**
     * Writes the specified byte to this {@link IBytesOutputStream}.
     */
    @Override
    public abstract void write(int b) throws IBytesOutputStreamOverflowException;

    /**
     * Writes {@code b.length} bytes from the specified byte array
     * to this {@link IBytesOutputStream}.
     */
    @Override
    public abstract void write(byte[] b) throws IBytesOutputStreamOverflowException;

    /**
     * Writes {@code len} bytes from the specified byte array starting at
     * offset {@code off} to this {@link IBytesOutputStream}.
     *
     * @param b the data
     * @param off the start offset in the data
     * @param len the number of bytes to write
     */
    @Override
    public abstract void write(byte[] b, int off, int len) throws IBytesOutputStreamOverflowException;

    /**
     * Write an encoded {@link String} as ASCII to this
     * {@link IBytesOutputStream}.
     * <p>
     * The ASCII encoding will not be checked and it is assumed that the
     * string is ASCII encoded.
     *
     * @param s the {@link String} to be ASCII encoded.
     */
    public final void asciiEncode(String s) {
        // The target is in memory, so an IOException is treated as impossible.
        try {
            FastEncoder.asciiEncode(s, this);
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Write an encoded {@link String} as UTF-8 to this
     * {@link IBytesOutputStream}.
     *
     * @param s the {@link String} to encode.
     */
    public final void utf8Encode(String s) {
        try {
            FastEncoder.utf8Encode(s, this);
        }
        catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Decode the current buffer contents as a UTF-8 encoded {@link String}.
     * <p>
     * No UTF-8 decoding verification is performed.
     *
     * @return a {@link String} constructed from the current buffer
     */
    public abstract String fromUTF8();

    /**
     * Closing an {@link IBytesOutputStream} has no effect.
     */
    @Override
    public abstract void close();

    /**
     * Reset the count of valid bytes in this {@link IBytesOutputStream}
     * to zero.
     */
    public abstract void reset();

    /**
     * Get the number of valid bytes in this {@link IBytesOutputStream}.
     *
     * @return The current number of valid bytes in this {@link IBytesOutputStream}
     */
    public abstract int length();

    /**
     * @return a {@code byte[]} containing this {@link IBytesOutputStream}'s current contents
     */
    public final byte[] toByteArray() {
        // Goes through toIBytes, so each call copies the buffer into a new array.
        return toIBytes().toByteArrayInternal();
    }

    /**
     * Write the valid contents of this {@link IBytesOutputStream} to an
     * {@link OutputStream}.
     *
     * @param os the output stream to which to write the data
     * @throws IOException if an I/O error occurs
     */
    public abstract void copyTo(OutputStream os) throws IOException;

    /**
     * Write the valid contents of this {@link IBytesOutputStream} to a
     * {@link ByteBuffer}.
     *
     * @param bb the buffer into which to write the data
     */
    public abstract void copyTo(ByteBuffer bb);

}
