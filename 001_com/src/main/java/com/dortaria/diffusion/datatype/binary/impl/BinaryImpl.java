package com.dortaria.diffusion.datatype.binary.impl;

import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.internal.AbstractBytes;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Binary} over a range of a byte array.
 */
@Immutable
public final class BinaryImpl extends AbstractBytes implements Binary {

    /**
     * Constructor. The array is not copied and must not be changed afterwards.
     *
     * @param bytes the backing array
     * @param offset the first byte of the value
     * @param length the number of bytes
     */
    public BinaryImpl(byte[] bytes, int offset, int length) {
        // The array is shared, not copied. The value stays immutable only while the caller never
        // writes to that range.
        super(bytes, offset, length);
    }
}
