package com.pridelia.gateway.client.publisher;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.CompletableFuture;

/**
 * Interface to define methods of handler to handle
 * {@link com.dortaria.diffusion.client.features.IncompatibleTopicException}
 *
 */
public interface IncompatibleTopicExceptionHandler {
    /**
     * Method to check if this exception thrown by Diffusion is a permanent failure or not.
     * @param path - Diffusion path for which update failed
     * @param topicSpecification - {@link TopicSpecification} used for this update
     * @return {@link CompletableFuture} which completes exceptionally if exception occurred during any attempt to determine the type of exception,
     *      or completes with null if exception is determined to be not permanent i.e. retries can be scheduled,
     *      otherwise it completes with {@link com.dortaria.diffusion.client.features.IncompatibleTopicException}
     */
    CompletableFuture<?> checkIfExceptionIsTransient(String path, TopicSpecification topicSpecification);
}
