package com.dortaria.diffusion.datatype;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This interface represents a type of data in values of this type stored as messages on topics on the Diffusion server.
 * It provides methods to read/write values from/to byte arrays and to create objects that represent deltas for the
 * type. Every type has a built in delta type, and there is a BinaryDelta type that can be used for all types. Delta
 * types can be obtained by name, or can be looked up by class. Values can be read out into the type's value
 * representation ({@link #readValue(byte[])}), or into a specific representation (
 * {@link #readAs(Class, byte[])}).
 * <p>
 * Inputs can be checked using {@link #validate(Bytes)} or {@link #validate(Object)} before any operations are
 * attempted. The operations {@link #readValue(byte[], int, int)} and {@link #readAs(Class, byte[], int, int)} allow
 * different sections of a large array to be read.
 *
 * @param <V> the value type of the data type
 */
public interface DataType<V> {

    /**
     * Return the type's name.
     *
     * @return the type's name
     */
    String getTypeName();

    /**
     * Validate and write a value to a stream. This writes the raw bytes of the representation defined for the type.
     *
     * @param value the value to be written
     * @param os the sink
     * @throws IOException If it is a problem with the sink
     * @throws IllegalArgumentException If the value is not legal for the type
     */
    void writeValue(V value, OutputStream os) throws IOException, IllegalArgumentException;

    /**
     * Check the value and return a representation of it as a {@link Bytes} value.
     *
     * @param value the value to be written
     * @return a Bytes object containing the value
     * @throws IllegalArgumentException If the value is not legal for the type
     */
    Bytes toBytes(V value) throws IllegalArgumentException;

    /**
     * Read and return a value from a range of a buffer. A value can be written using
     * {@link #writeValue(Object, OutputStream)}.
     *
     * @param buffer the source data
     * @param off the initial offset in buffer to read from
     * @param len number of bytes in buffer available for reading (not including {@code off} bytes at the start)
     * @return a read value
     * @throws InvalidDataException if buffer content is not readable as a value of this type
     * @throws IndexOutOfBoundsException If the supplied range of bytes does not exist in the source array
     */
    V readValue(byte[] buffer, int off, int len) throws InvalidDataException, IndexOutOfBoundsException;

    /**
     * Read and return a value. A value can be written using
     * {@link #writeValue(Object, OutputStream)}.
     *
     * @param buffer the source data
     * @return a read value object
     * @throws InvalidDataException if buffer content is not readable as a value of this type
     * @see #readValue(byte[], int, int)
     */
    V readValue(byte[] buffer) throws InvalidDataException;

    /**
     * Read as a Value. A value can be written using
     * {@link #writeValue(Object, OutputStream)}.
     *
     * @param value the source data
     * @return a read value object
     * @throws InvalidDataException if the input is not the serialised form of the type.
     */
    V readValue(Bytes value) throws InvalidDataException;

    /**
     * Validate the supplied value.
     *
     * @param value the value to validate
     * @throws InvalidDataException if value is not valid for this type
     */
    void validate(V value) throws InvalidDataException;

    /**
     * Validate the supplied serialised value.
     *
     * @param value the value to validate
     * @throws InvalidDataException if value is not valid for this type
     */
    void validate(Bytes value) throws InvalidDataException;

    /**
     * Read and return a value in a required class.
     *
     * @param <T> requested representation
     * @param cls class for the returned value's type
     * @param buffer the source data
     * @param off the initial offset in buffer to read from
     * @param len number of bytes in buffer available for reading (not including {@code off} bytes at the start)
     * @return a read value
     * @throws InvalidDataException if buffer content is not readable as a value of this type
     * @throws IllegalArgumentException If there is no read method for the target class
     * @throws IndexOutOfBoundsException If the supplied range of bytes does not exist in the source array
     */
    <T> T readAs(Class<T> cls, byte[] buffer, int off, int len)
        throws InvalidDataException, IllegalArgumentException, IndexOutOfBoundsException;

    /**
     * Read and return a value in a required class.
     *
     * @param <T> requested representation
     * @param cls class for the returned value's type
     * @param buffer the source data
     * @return a read value
     * @throws InvalidDataException if buffer content is not readable a value of this type
     * @throws IllegalArgumentException If there is no read method for the target class
     * @see #readAs(Class, byte[], int, int)
     */
    <T> T readAs(Class<T> cls, byte[] buffer) throws InvalidDataException, IllegalArgumentException;

    /**
     * Read and return a value in a required class.
     *
     * @param <T> requested representation
     * @param cls class for the returned value's type
     * @param value the serialised form of the value.
     * @return a read value
     * @throws InvalidDataException if buffer content is not readable as a value of this type
     * @throws IllegalArgumentException If there is no read method for the target class
     */
    <T> T readAs(Class<T> cls, Bytes value)
        throws InvalidDataException, IllegalArgumentException;

    /**
     * Determine whether values of this type can be read as a specified class.
     *
     * @param <T> requested representation
     * @param cls class for the type
     * @return true if values can be read as the class using {@link #readAs(Class, byte[])}
     */
    <T> boolean canReadAs(Class<T> cls);

    /**
     * Get a reference the built in delta type.
     *
     * @param name The name of the ValueDelta
     * @return a reference to the delta type
     */
    DeltaType<V, ?> deltaType(String name);

    /**
     * Get a reference the built in delta type.
     *
     * @param <D> delta type
     * @param cls type for the delta
     * @return a reference to the delta type
     */
    <D> DeltaType<V, D> deltaType(Class<D> cls);

    /**
     * Return the delta type for binary deltas. The delta is read out as the {@link BinaryDelta} value type.
     *
     * @return a reference to the binary delta type
     */
    DeltaType<V, BinaryDelta> binaryDeltaType();

    /**
     * Return the delta type for binary deltas that operates on the serialised form of a value. The delta is read
     * out as the {@link BinaryDelta} value type.
     * <p>
     * {@link #toBytes(Object)} can be used to get a serialised view of a value.
     *
     * @return a reference to the serialised binary delta type
     */
    DeltaType<Bytes, BinaryDelta> serializedBinaryDeltaType();
}
