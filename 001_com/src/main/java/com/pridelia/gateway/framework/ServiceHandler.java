package com.pridelia.gateway.framework;

import java.util.concurrent.CompletableFuture;

/**
 * API for handling state changes of a service.
 *
 */
public interface ServiceHandler {

  /**
   * The reason the service is being paused.
   */
  enum PauseReason {
    /**
     * The reason is passed to pause and also becomes the "reason" tag value on the pause request
     * counter.
     */
    DISCONNECTED,
    REQUESTED,
    APPLICATION_ERROR
  }

  /**
   * The reason the service is being resumed.
   */
  enum ResumeReason {
    /**
     * The reason is passed to resume and also becomes the "reason" tag value on the resume request
     * counter.
     */
    CONNECTED,
    RECOVERED,
    REQUESTED,
    APPLICATION_RECOVERED
  }

  /**
   * Start the service. This method will be called before topics are registered,
   * and before the service is eligible to be paused or resumed.
   */
  default CompletableFuture<?> start() {
    // The default start has no work, so it returns an already completed future.
    return CompletableFuture.completedFuture(null);
  }

  /**
   * Pause the service. Implementations of this method block processing resources from the underlying service.
   * @return future representing completion
   */
  CompletableFuture<?> pause(PauseReason reason);

  /**
   * Resume the service. Implementations of this method release processing resources to the underlying service.
   * @return future representing completion
   */
  CompletableFuture<?> resume(ResumeReason resumeReason);

  /**
   * Stop the service. This method will be called after all topics have been unregistered.
   * @return Future representing completion
   */
  default CompletableFuture<?> stop() {
    // The default stop has no work, so it returns an already completed future.
    return CompletableFuture.completedFuture(null);
  }

}
