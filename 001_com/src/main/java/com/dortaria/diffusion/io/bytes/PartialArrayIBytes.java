package com.dortaria.diffusion.io.bytes;

import net.jcip.annotations.Immutable;

/**
 * An {@link ArrayIBytes} over a region of a byte array.
 */
@Immutable
public class PartialArrayIBytes extends AbstractArrayIBytes {

    private final int offset;
    private final int length;

    /**
     * Constructor. The array is not copied and must not be modified afterwards.
     *
     * @param bytes the backing array
     * @param offset the index of the first byte of the region
     * @param length the number of bytes in the region
     */
    public PartialArrayIBytes(byte[] bytes, int offset, int length) {
        // No bounds check here, so callers must pass a region within the array, as
        // ArrayIBytes.toArrayIBytes does.
        super(bytes);
        this.offset = offset;
        this.length = length;
    }

    /**
     * Final, so subclasses such as EmptyIBytes keep the constructor's region.
     */
    @Override
    public final int offset() {
        return offset;
    }

    @Override
    public final int length() {
        return length;
    }
}
