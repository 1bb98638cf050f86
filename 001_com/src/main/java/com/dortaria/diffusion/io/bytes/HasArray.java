package com.dortaria.diffusion.io.bytes;

/**
 * A sequence of bytes held in a region of a byte array.
 */
public interface HasArray {

    /**
     * @return the backing array; callers must not modify it
     */
    byte[] bytes();

    /**
     * @return the index of the first byte of the region
     */
    int offset();

    /**
     * @return the number of bytes in the region
     */
    int length();
}
