package com.dortaria.diffusion.io.bytes;

/**
 * An {@link IBytes} backed by a region of a byte array.
 */
public interface ArrayIBytes extends IBytes, HasArray {

    /**
     * Wrap a byte array. The array is not copied and must not be modified afterwards.
     *
     * @param bytes the bytes
     * @return an {@link ArrayIBytes} over the whole array
     */
    static ArrayIBytes toArrayIBytes(byte[] bytes) {
        // A null array throws NullPointerException here.
        return toArrayIBytes(bytes, 0, bytes.length);
    }

    /**
     * Wrap a region of a byte array. The array is not copied and must not be modified afterwards.
     *
     * @param bytes the bytes
     * @param offset the index of the first byte of the region
     * @param length the number of bytes in the region
     * @return an {@link ArrayIBytes} over the region
     * @throws IndexOutOfBoundsException if the region is not within the array
     */
    static ArrayIBytes toArrayIBytes(byte[] bytes, int offset, int length) {
        // Checked before wrapping, because the PartialArrayIBytes constructor accepts any region
        // unchecked.
        ArrayUtilities.checkBounds(bytes, offset, length);
        return new PartialArrayIBytes(bytes, offset, length);
    }

    /**
     * Convert an {@link IBytes} to an {@link ArrayIBytes}, returning it unchanged if it already
     * is one.
     *
     * @param bytes the bytes
     * @return an {@link ArrayIBytes} with the same content
     */
    static ArrayIBytes toArrayIBytes(IBytes bytes) {
        // Returned as is, not copied, so the result shares the caller's backing array.
        if (bytes instanceof ArrayIBytes) {
            return (ArrayIBytes) bytes;
        }
        return toArrayIBytes(bytes.toByteArrayInternal());
    }
}
