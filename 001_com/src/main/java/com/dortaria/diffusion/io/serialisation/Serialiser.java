package com.dortaria.diffusion.io.serialisation;

/**
 * Writes values of a type to a stream and reads them back. What {@link #write} writes,
 * {@link #read} reads.
 *
 * @param <T> the value type
 */
public interface Serialiser<T> extends ReadSerialiser<T>, WriteSerialiser<T> {
}
