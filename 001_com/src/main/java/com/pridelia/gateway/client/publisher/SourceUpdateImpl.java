package com.pridelia.gateway.client.publisher;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * An implementation of {@link SourceUpdate}
 */
@Immutable
public final class SourceUpdateImpl implements SourceUpdate {

    private final String path;
    private final Object value;
    private final TopicSpecification topicSpecification;
    private final PublishFunction publishFunction;
    private final CompletableFuture<?> cfToComplete;

    /**
     * Constructor
     *
     * @param path topic path
     * @param value value
     * @param topicSpecification topic specification of topic updates are published to
     * @param publishFunction function used to publish updates to Diffusion
     * @param cfToComplete publication completable future
     */
    public SourceUpdateImpl(String path,
                            Object value,
                            TopicSpecification topicSpecification,
                            PublishFunction publishFunction,
                            CompletableFuture<?> cfToComplete) {
        this.path = path;
        this.value = value;
        this.topicSpecification = topicSpecification;
        this.publishFunction = publishFunction;
        this.cfToComplete = cfToComplete;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public PublishFunction getPublishFunction() {
        return publishFunction;
    }

    @Override
    public CompletableFuture<?> getCfToComplete() {
        return cfToComplete;
    }

    @Override
    public TopicSpecification getTopicSpecification() {
        return topicSpecification;
    }

    /**
     * The value appears in log output through this method; the topic specification and future are
     * left out.
     */
    @Override
    public String toString() {
        return "Update{" +
            "path='" + path + '\'' +
            ", value=" + value +
            '}';
    }
}
