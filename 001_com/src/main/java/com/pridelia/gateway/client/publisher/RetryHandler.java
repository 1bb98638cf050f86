package com.pridelia.gateway.client.publisher;

import java.util.concurrent.CompletableFuture;

/**
 * An interface to retry handlers
 */
public interface RetryHandler {

    /**
     * Decides whether or not the update should be retried or erred if result from publishing to Diffusion
     * has failed
     *
     * @param update update
     * @param cfToComplete publish completable future
     * @param exception cause of failure
     */
    void retry(SourceUpdate update, CompletableFuture<?> cfToComplete, Throwable exception);
}
