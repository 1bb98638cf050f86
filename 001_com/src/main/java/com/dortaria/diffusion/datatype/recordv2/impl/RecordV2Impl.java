package com.dortaria.diffusion.datatype.recordv2.impl;

import com.dortaria.diffusion.datatype.internal.AbstractBytes;
import com.dortaria.diffusion.datatype.recordv2.RecordV2;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link RecordV2} over a range of a byte array.
 */
@Immutable
public final class RecordV2Impl extends AbstractBytes implements RecordV2 {

    /**
     * Constructor. The array is not copied and must not be changed afterwards.
     *
     * @param bytes the backing array
     * @param offset the first byte of the value
     * @param length the number of bytes
     */
    public RecordV2Impl(byte[] bytes, int offset, int length) {
        // No content check is made here, since validate accepts any bytes as a value.
        super(bytes, offset, length);
    }
}
