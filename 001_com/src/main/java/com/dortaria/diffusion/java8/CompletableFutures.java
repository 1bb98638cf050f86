package com.dortaria.diffusion.java8;

import java.util.concurrent.CompletableFuture;

/**
 * Provides additional {@link CompletableFuture} functionality that's not
 * in Java 8.
 *
 */
public final class CompletableFutures {

    private CompletableFutures() {
    }

    /**
     * Returns a failed future.
     * <p>
     * Functionality not provided in Java 8.
     *
     * @param t the exception to complete the future with.
     * @return The future.
     */
    public static <U> CompletableFuture<U> failedFuture(Throwable t) {
        // Created already completed exceptionally, so callers see the failure through get, join or
        // any dependent stage without the future ever having held a value.
        CompletableFuture<U> result = new CompletableFuture<>();
        result.completeExceptionally(t);
        return result;
    }
}
