package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.services.Update;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.CompletableFuture;

/**
 * An interface representing a source update
 */
public interface SourceUpdate extends Update {

    /**
     * @return {@link PublishFunction} used to publish updates to Diffusion
     */
    PublishFunction getPublishFunction();

    /**
     * @return completable future to complete after publishing to Diffusion
     */
    CompletableFuture<?> getCfToComplete();

    /**
     * @return {@link TopicSpecification} for the topic updates are published to
     */
    TopicSpecification getTopicSpecification();
}
