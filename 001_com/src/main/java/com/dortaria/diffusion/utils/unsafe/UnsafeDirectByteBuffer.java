package com.dortaria.diffusion.utils.unsafe;

import static com.dortaria.diffusion.utils.unsafe.UnsafeAccess.UNSAFE;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Access to the memory of direct byte buffers.
 */
public final class UnsafeDirectByteBuffer {

    private static final long ADDRESS_OFFSET;

    static {
        try {
            // The field offset is looked up once, so each getAddress call is a single memory read.
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
        }
        catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeDirectByteBuffer() {
        // Prevent instances
    }

    /**
     * @param buffer a direct buffer
     * @return the memory address of the first byte of the buffer
     * @throws IllegalArgumentException if the buffer is not direct
     */
    public static long getAddress(ByteBuffer buffer) {
        // Only direct buffers are read through the address field; a heap buffer is rejected before
        // the read.
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("Not a direct buffer");
        }
        // The address is that of the buffer's first byte, whatever its position.
        return UNSAFE.getLong(buffer, ADDRESS_OFFSET);
    }
}
