package com.pridelia.gateway.services;

import com.pridelia.gateway.framework.ServiceHandler.PauseReason;
import com.pridelia.gateway.framework.ServiceHandler.ResumeReason;

import java.util.concurrent.CompletableFuture;

/**
 * Gateway framework API.
 */
public interface Framework {

    /**
     * Starts framework.
     *
     * @return CompletableFuture
     */
    CompletableFuture<?> start();

    /**
     * Pauses the framework.
     *
     * @param reason for pausing.
     * @return CF
     */
    CompletableFuture<Boolean> pause(PauseReason reason);

    /**
     * Resumes the framework
     *
     * @param reason for resuming.
     * @return CF
     */
    CompletableFuture<Boolean> resume(ResumeReason reason);

    /**
     * Shuts down framework
     * @return CF
     */
    default CompletableFuture<?> shutdown() {
        // By default there is nothing to release, so shutdown completes at once with a null
        // result.
        return CompletableFuture.completedFuture(null);
    }
}
