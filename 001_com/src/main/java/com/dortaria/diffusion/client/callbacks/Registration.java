package com.dortaria.diffusion.client.callbacks;

import java.util.concurrent.CompletableFuture;

/**
 * A registration of a handler or stream with the server, which can be closed
 * to remove it.
 */
public interface Registration {

    /**
     * Request that the registration be closed.
     *
     * @return a future that completes when the registration has been closed
     */
    CompletableFuture<?> close();
}
