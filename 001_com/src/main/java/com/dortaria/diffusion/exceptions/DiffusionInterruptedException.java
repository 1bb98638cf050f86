package com.dortaria.diffusion.exceptions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

/**
 * Unchecked exception thrown when a thread is interrupted where the interruption cannot be
 * declared.
 */
public final class DiffusionInterruptedException extends DiffusionRuntimeException {

    private static final long serialVersionUID = -1850186413562263146L;

    /**
     * Constructor.
     */
    public DiffusionInterruptedException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param cause the interruption
     */
    public DiffusionInterruptedException(Throwable cause) {
        super(cause);
    }

    /**
     * Handle an {@link IOException} that is otherwise ignored. If it reports that the thread was
     * interrupted, the interrupt status is restored and a {@link DiffusionInterruptedException}
     * thrown; any other exception is ignored.
     *
     * @param e the exception
     * @throws DiffusionInterruptedException if {@code e} reports an interruption
     */
    public static void ioException(IOException e) {
        // Both types mean the I/O stopped because the thread was interrupted. Any other
        // IOException falls through and is ignored here.
        if (e instanceof ClosedByInterruptException || e instanceof InterruptedIOException) {
            // Restoring the interrupt status lets code that catches this unchecked exception, or
            // checks the flag later, still see the interruption.
            Thread.currentThread().interrupt();
            throw new DiffusionInterruptedException(e);
        }
    }
}
