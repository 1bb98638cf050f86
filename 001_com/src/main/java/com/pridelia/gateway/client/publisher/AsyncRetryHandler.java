package com.pridelia.gateway.client.publisher;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Concrete implementation of {@link RetryHandlerImpl} to publish any failed update to Diffusion server, if it is the latest update.
 *
 */
@ThreadSafe
public final class AsyncRetryHandler extends RetryHandlerImpl {

    private static final Logger LOG = LoggerFactory.getLogger(AsyncRetryHandler.class);

    private final AsyncUpdatePublisher asyncUpdatePublisher;

    /**
     * @param scheduledExecutorService {@link ScheduledExecutorService} to be used to store and send failed
     * update to Diffusion
     * @param inCompatibleTopicHandler {@link IncompatibleTopicExceptionHandler} to handle
     * {@link com.dortaria.diffusion.client.features.IncompatibleTopicException}
     * @param asyncUpdatePublisher {@link AsyncUpdatePublisher} used to publish updates asynchronously to Diffusion server
     * @param retryIntervalMs - time, in milliseconds, between successive any failed update send attempts
     */
    public AsyncRetryHandler(
            ScheduledExecutorService scheduledExecutorService,
            IncompatibleTopicExceptionHandler inCompatibleTopicHandler,
            AsyncUpdatePublisher asyncUpdatePublisher,
            long retryIntervalMs) {
        super(scheduledExecutorService, inCompatibleTopicHandler, retryIntervalMs);
        this.asyncUpdatePublisher = asyncUpdatePublisher;
    }

    @Override
    protected void publishUpdate(SourceUpdate sourceUpdate) {
        // Retries are only sent for the update still recorded as the latest for its path; a newer
        // update on the same path supersedes this one, so resending it could overwrite fresher
        // data.
        if(!asyncUpdatePublisher.isLastUpdate(sourceUpdate)) {
            LOG.trace("Latest update is not same as this update. Hence, ignoring retry for this update: {}", sourceUpdate);
            // Completing with null rather than exceptionally means the dropped retry is reported
            // as a success, not as a publish error, once the publisher's completion callback runs.
            sourceUpdate.getCfToComplete().complete(null);
        } else {
            PublishFunction publishFunction = sourceUpdate.getPublishFunction();
            // The publish function is reused as stored on the update, so a retry resends exactly
            // the original value and specification.
            publishFunction.publish();
        }
    }
}
