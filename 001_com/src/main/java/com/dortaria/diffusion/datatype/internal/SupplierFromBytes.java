package com.dortaria.diffusion.datatype.internal;

import com.dortaria.diffusion.datatype.InvalidDataException;

/**
 * Creates an object from a range of a byte array.
 *
 * @param <R> the type of the result
 */
@FunctionalInterface
public interface SupplierFromBytes<R> {

    /**
     * Create the object.
     *
     * @param bytes the source array
     * @param offset the first byte
     * @param length the number of bytes
     * @return the result
     * @throws InvalidDataException if the bytes cannot be read
     */
    R get(byte[] bytes, int offset, int length) throws InvalidDataException;
}
