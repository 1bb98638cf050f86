package com.pridelia.gateway.client.publisher;

import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.session.SessionClosedException;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retry logic used by {@link UpdateHandler} implementations
 */
@ThreadSafe
public class RetryHandlerImpl implements RetryHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RetryHandlerImpl.class);

    private final ScheduledExecutorService scheduledExecutorService;
    private final IncompatibleTopicExceptionHandler incompatibleTopicExceptionHandler;
    private final long retryIntervalMs;

    /**
     * Constructor
     *
     * @param scheduledExecutorService executor used to schedule the retry
     * @param incompatibleTopicExceptionHandler used to check whether an incompatible topic failure is transient
     * @param retryIntervalMs time interval between retries
     */
    public RetryHandlerImpl(ScheduledExecutorService scheduledExecutorService,
                            IncompatibleTopicExceptionHandler incompatibleTopicExceptionHandler,
                            long retryIntervalMs) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.incompatibleTopicExceptionHandler = incompatibleTopicExceptionHandler;
        this.retryIntervalMs = retryIntervalMs;
    }

    /**
     * SessionClosedException is retried after the interval. IncompatibleTopicException is retried
     * after the interval only if the handler confirms it is transient; otherwise the future fails
     * with the original throwable. Any other throwable is republished at once, with no delay.
     */
    @Override
    public final void retry(SourceUpdate update,
                            CompletableFuture<?> cfToComplete,
                            Throwable throwable) {
        if (throwable instanceof SessionClosedException) {
            scheduleUpdate(update);
        } else if (throwable instanceof IncompatibleTopicException) {
            final String path = update.getPath();
            incompatibleTopicExceptionHandler.checkIfExceptionIsTransient(path, update.getTopicSpecification())
                .whenComplete((result, ex) -> {
                    // If this is not the case, this failure is not transient and no future updates are sent
                    if (ex != null) {
                        LOG.debug("The update for {} failed due to a non-transient error. Hence, "
                            + "the retry for publication will not occur.", update);
                        cfToComplete.completeExceptionally(throwable);
                        return;
                    }
                    LOG.debug("Scheduling an update retry for {} which had failed due to the existence"
                        + " of an incompatible topic at the server.", update);
                    scheduleUpdate(update);
                });
        } else {
            publishUpdate(update);
        }
    }

    /**
     * Triggers the publishing of an update.
     *
     * @param update update
     */
    protected void publishUpdate(SourceUpdate update) {
        final PublishFunction publishFunction = update.getPublishFunction();
        publishFunction.publish();
    }

    /**
     * Schedules the update
     *
     * @param sourceUpdate update
     */
    private void scheduleUpdate(SourceUpdate sourceUpdate) {
        // Runs once after retryIntervalMs. Repeated failures reschedule through retry again, so
        // there is no cap on attempts at this level.
        scheduledExecutorService.schedule(() -> publishUpdate(sourceUpdate), retryIntervalMs, TimeUnit.MILLISECONDS);
    }
}
