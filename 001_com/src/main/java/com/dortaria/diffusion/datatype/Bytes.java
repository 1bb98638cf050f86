package com.dortaria.diffusion.datatype;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An immutable sequence of bytes, the serialised form of a value of a {@link DataType}.
 */
public interface Bytes {

    /**
     * Return the number of bytes.
     *
     * @return the length in bytes
     */
    int length();

    /**
     * Return a copy of the bytes as an array.
     *
     * @return a new byte array
     */
    byte[] toByteArray();

    /**
     * Write the bytes to a stream.
     *
     * @param target the stream to write to
     * @throws IOException if the stream fails
     */
    void copyTo(OutputStream target) throws IOException;

    /**
     * Return a stream that reads the bytes.
     *
     * @return an input stream over the bytes
     */
    InputStream asInputStream();

    /**
     * Compare the bytes with a range of an array.
     *
     * @param bytes the array
     * @param offset the first byte of the range
     * @param length the length of the range
     * @return true if the range holds the same bytes
     */
    boolean equalBytes(byte[] bytes, int offset, int length);
}
