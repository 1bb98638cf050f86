package com.pridelia.gateway.adapter.amqp;

import net.jcip.annotations.Immutable;

/**
 * An exception to be thrown if there is any error in generating the Diffusion topic.
 */
@Immutable
public final class DiffusionTopicGenerationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so wrapping a cause is reserved for this package, as when reading a message
     * property fails.
     */
    DiffusionTopicGenerationException(String message, Throwable cause){
        super(message, cause);
    }

    /**
     * Creates a {@code DiffusionTopicGenerationException}
     *
     * @param message the reason of the exception.
     */
    public DiffusionTopicGenerationException(String message){
        super(message);
    }

}
