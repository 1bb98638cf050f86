package com.dortaria.diffusion.client.features;

import java.util.concurrent.CompletableFuture;

/**
 * The interface to a registered handler.
 * <p>
 * The handler can be {@link #close() closed}.
 */
@Deprecated
public interface RegisteredHandler {

    /**
     * Close the registered handler.
     *
     * @return A CompletableFuture
     */
    CompletableFuture<?> close();
}
