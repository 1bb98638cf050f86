package com.pridelia.gateway.adapter.diffusion.publisher;

import com.pridelia.gateway.adapter.diffusion.metrics.RemotePublisherMetricsService;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.client.publisher.RetryHandler;
import com.pridelia.gateway.client.publisher.SourceUpdateImpl;
import com.pridelia.gateway.client.publisher.UpdatePublisher;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publisher implementation which does not use update streams.
 *
 */
@ThreadSafe
public final class NonStreamingPublisher extends DiffusionTopicPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(NonStreamingPublisher.class);

    private final DiffusionClient diffusionClient;

    /**
     * Holds only the paths this publisher has successfully added or set, so the map is used as a
     * set and every value is null. Reads and writes happen under the instance lock, including the
     * put made from the completion callback.
     */
    @GuardedBy("this")
    private final Map<String, Void> publishedTopicsCache = new SelfCleaningMap<>();

    public NonStreamingPublisher(
            final DiffusionClient diffusionClient,
            final int publicationRetryLimit,
            final UpdatePublisher updatePublisher,
            final RetryHandler retryHandler,
            final TopicProperties.PersistencePolicy persistencePolicy,
            RemotePublisherMetricsService remotePublisherMetricsService,
            final StateHandler stateHandler,
            final String serviceName) {
        super(
                diffusionClient,
                publicationRetryLimit,
                updatePublisher,
                retryHandler,
                persistencePolicy,
                remotePublisherMetricsService,
                stateHandler,
                serviceName);
        this.diffusionClient = diffusionClient;
    }

    @Override
    protected synchronized <T> void publishValue(
            final String path,
            final Object value,
            final Class<T> clazz,
            final TopicSpecification topicSpecification,
            final CompletableFuture<?> publishCf) {
        // A cached path goes straight to a plain set; an unknown path goes through add-and-set so
        // the topic is created first when it does not exist yet.
        if (publishedTopicsCache.containsKey(path)) {
            setTopic(path, clazz.cast(value), clazz, topicSpecification, publishCf);
        }
        else {
            addAndSetTopic(path, clazz.cast(value), clazz, topicSpecification, publishCf);
        }
    }

    @Override
    public synchronized void clearCache() {
        // The base cache is cleared first and then the local path cache, so the next publish to
        // any path takes the add-and-set route again.
        super.clearCache();
        publishedTopicsCache.clear();
    }

    @Override
    protected synchronized void removeFromCache(final String topic) {
        // Once a path is dropped here, its next publish creates the topic again rather than
        // assuming it still exists.
        super.removeFromCache(topic);
        publishedTopicsCache.remove(topic);
    }

    /**
     * Update a topic with a new value.
     *
     * @param path
     *            The Diffusion topic path  to publish to
     * @param valueToPublish
     *            The message that is to be published
     * @param clazz
     *            The class of the value being published
     * @param topicSpecification
     *            The specification of the topic to create if the topic does not exist
     * @param cfToComplete
     *            The publish future
     * @param <T>
     *            The class of the value being published
     */
    <T> void setTopic(
            final String path,
            final T valueToPublish,
            final Class<T> clazz,
            final TopicSpecification topicSpecification,
            final CompletableFuture<?> cfToComplete) {
        LOG.debug("Publishing {} to {}", valueToPublish, path);

        // This callback runs on whatever thread completes the client future, outside the
        // publishValue lock, so it must not rely on that lock being held.
        diffusionClient.set(path, clazz, valueToPublish).whenComplete((result, ex) -> {
            if (ex != null) {
                // The exception passed to the callback is a wrapper, and the cause decides the
                // branch; a null cause matches neither of the first two checks and ends the future
                // exceptionally.
                final Throwable cause = ex.getCause();
                if (cause instanceof NoSuchTopicException) {
                    //Topic must have been removed in the meantime, create the topic and publish
                    addAndSetTopic(path, valueToPublish, clazz, topicSpecification, cfToComplete);
                }
                else if (isRetryableException(cause)) {
                    // The retry reruns setTopic itself, not publishValue, so a retried set does
                    // not check the cache again.
                    retry(
                            new SourceUpdateImpl(
                                    path,
                                    valueToPublish,
                                    topicSpecification,
                                    () -> setTopic(path, valueToPublish, clazz, topicSpecification, cfToComplete),
                                    cfToComplete),
                            cfToComplete,
                            cause);
                }
                else {
                    completePublishCfWithException(path, cause, cfToComplete);
                }
            }
            else {
                // The future is removed from the pending map before it completes, so anything run
                // on completion never sees it as still pending.
                removeFromPublishToCfMap(cfToComplete);
                cfToComplete.complete(null);
            }
        });
    }

    /**
     * Adds and sets a topic to a value
     *
     * @param path
     *            The path of the data to be updated
     * @param valueToPublish
     *            The message that is to be published
     * @param valueClazz
     *            The Class of the valueToPublish
     * @param topicSpecification
     *            The specification of the topic to create if the topic does not exist
     * @param cfToComplete
     *            The publish future
     * @param <T>
     *            The class of the object being published
     */
    <T> void addAndSetTopic(
            final String path,
            final T valueToPublish,
            final Class<T> valueClazz,
            final TopicSpecification topicSpecification,
            final CompletableFuture<?> cfToComplete) {
        // Logged at info because this path runs only on the first publish to a path or after a
        // removal, not on every update.
        LOG.info("Creating topic '{}' with topicSpecification {}", path, topicSpecification);
        try {
            diffusionClient
                    .addAndSet(path, topicSpecification, valueClazz, valueToPublish)
                    .whenComplete((topicCreationResult, ex) -> {
                        if (ex != null) {
                            final Throwable cause = ex.getCause();
                            // Failures that cannot be retried, including an incompatible existing
                            // topic reported asynchronously, end the publish future exceptionally.
                            if (isRetryableException(cause)) {
                                retry(
                                        new SourceUpdateImpl(
                                                path,
                                                valueToPublish,
                                                topicSpecification,
                                                () -> addAndSetTopic(
                                                        path,
                                                        valueToPublish,
                                                        valueClazz,
                                                        topicSpecification,
                                                        cfToComplete),
                                                cfToComplete),
                                        cfToComplete,
                                        cause);
                            }
                            else {
                                completePublishCfWithException(path, cause, cfToComplete);
                            }
                        }
                        else {
                            // This lock is needed because the callback runs outside the
                            // synchronized publishValue.
                            synchronized (this) {
                                // The path is cached whether the topic was created or already
                                // existed, so later publishes use a plain set.
                                publishedTopicsCache.put(path, null);
                            }
                            // Only a real creation is registered; a result saying the topic
                            // already existed is not.
                            if (TopicCreationResult.CREATED.equals(topicCreationResult)) {
                                registerTopicCreated(path);
                            }
                            removeFromPublishToCfMap(cfToComplete);
                            cfToComplete.complete(null);
                        }
                    });
        }
        catch (IllegalArgumentException | IncompatibleTopicException ex) {
            completePublishCfWithException(path, ex, cfToComplete);
        }
    }

    /**
     * @return The number of tracked topics in the published topics cache.
     */
    int publishedTopicsCount() {
        return publishedTopicsCache.size();
    }
}
