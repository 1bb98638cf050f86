package com.dortaria.diffusion.io.bytes;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * An unchecked Exception that denotes that an {@link IBytesOutputStream}
 * has reached its maximum capacity.
 *
 *
 */
public final class IBytesOutputStreamOverflowException extends DiffusionRuntimeException {

    /**
     * Thrown when the requested capacity exceeds MAX_ARRAY_SIZE.
     */
    private static final long serialVersionUID = -8117737637354134866L;
}
