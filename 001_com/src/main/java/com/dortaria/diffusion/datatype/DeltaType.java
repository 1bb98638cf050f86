package com.dortaria.diffusion.datatype;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Calculates, applies and serialises deltas between values of a {@link DataType}.
 *
 * @param <V> the value type
 * @param <D> the delta type
 */
public interface DeltaType<V, D> {

    /**
     * Return the name of the delta type.
     *
     * @return the name
     */
    String getName();

    /**
     * Create a delta that turns one value into another.
     *
     * @param oldValue the old value
     * @param newValue the new value
     * @return the delta
     * @throws IllegalArgumentException if a value is not legal for the type
     */
    D diff(V oldValue, V newValue) throws IllegalArgumentException;

    /**
     * Apply a delta to a value.
     *
     * @param oldValue the value to change
     * @param delta the delta
     * @return the new value
     * @throws InvalidDataException if the delta cannot be applied to the value
     */
    V apply(V oldValue, D delta) throws InvalidDataException;

    /**
     * Return a delta that makes no change.
     *
     * @return the no-change delta
     */
    D noChange();

    /**
     * Whether sending the value costs no more than sending the delta.
     *
     * @param value the new value
     * @param delta the delta to it
     * @return true if the value is cheaper
     */
    boolean isValueCheaper(V value, D delta);

    /**
     * Write the serialised form of a delta to a stream.
     *
     * @param delta the delta
     * @param out the sink
     * @throws IOException if the sink fails
     */
    void writeDelta(D delta, OutputStream out) throws IOException;

    /**
     * Return the serialised form of a delta.
     *
     * @param delta the delta
     * @return its bytes
     */
    Bytes toBytes(D delta);

    /**
     * Read a delta from a range of an array.
     *
     * @param in the source
     * @param offset the first byte
     * @param length the number of bytes
     * @return the delta
     * @throws InvalidDataException if the bytes are not a delta
     */
    D readDelta(byte[] in, int offset, int length) throws InvalidDataException;

    /**
     * Read a delta from an array.
     *
     * @param in the source
     * @return the delta
     * @throws InvalidDataException if the bytes are not a delta
     */
    D readDelta(byte[] in) throws InvalidDataException;

    /**
     * Read a delta from its serialised form.
     *
     * @param in the source
     * @return the delta
     * @throws InvalidDataException if the bytes are not a delta
     */
    D readDelta(Bytes in) throws InvalidDataException;
}
