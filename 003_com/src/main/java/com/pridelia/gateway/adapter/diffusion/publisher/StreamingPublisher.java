package com.pridelia.gateway.adapter.diffusion.publisher;

import com.pridelia.gateway.adapter.diffusion.metrics.RemotePublisherMetricsService;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.client.publisher.RetryHandler;
import com.pridelia.gateway.client.publisher.SourceUpdateImpl;
import com.pridelia.gateway.client.publisher.UpdatePublisher;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publisher implementation which uses update streams.
 *
 */
@ThreadSafe
public final class StreamingPublisher extends DiffusionTopicPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(StreamingPublisher.class);

    private final DiffusionClient diffusionClient;

    /**
     * Maps each topic path to the update stream last created for it. The map is guarded by the
     * instance lock, and the callbacks lock explicitly when they change it.
     */
    @GuardedBy("this")
    private final Map<String, UpdateStream<?>> updateStreamMap = new SelfCleaningMap<>();

    public StreamingPublisher(
            final DiffusionClient diffusionClient,
            final int publicationRetryLimit,
            final UpdatePublisher updatePublisher,
            final RetryHandler retryHandler,
            final TopicProperties.PersistencePolicy persistencePolicy,
            final RemotePublisherMetricsService remotePublisherMetricsService,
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
    @SuppressWarnings("unchecked")
    protected synchronized <T> void publishValue(
            final String path,
            final Object value,
            final Class<T> clazz,
            final TopicSpecification topicSpecification,
            final CompletableFuture<?> publishedCf) {
        // At most one stream is kept per path; when none is held, a new one is created and stored
        // before the set is made.
        final UpdateStream<?> updateStream = updateStreamMap.get(path);
        final T actualValue = clazz.cast(value);

        if (updateStream != null) {
            // A stream of a different type surfaces as a ClassCastException in setUpdateStream
            setUpdateStream(path, actualValue, (UpdateStream<T>) updateStream, clazz, topicSpecification, publishedCf);
        }
        else {
            createUpdateStreamAndSet(path, actualValue, clazz, topicSpecification, publishedCf);
        }
    }

    /**
     * Clearing the streams makes every path create a new update stream on its next publish.
     */
    @Override
    public synchronized void clearCache() {
        super.clearCache();
        updateStreamMap.clear();
    }

    @Override
    protected synchronized void removeFromCache(final String topic) {
        super.removeFromCache(topic);
        updateStreamMap.remove(topic);
    }

    /**
     * An invalid update stream can be retried here because the retry path removes the stale stream
     * and a new one is created on the next attempt.
     */
    @Override
    protected boolean isRetryableException(final Throwable ex) {
        return super.isRetryableException(ex) || ex instanceof InvalidUpdateStreamException;
    }

    /**
     * Sets the value on an update stream and complete the future
     *
     * @param path
     *            The update stream topic path
     * @param diffusionValue
     *            The value of the topic to set
     * @param updateStream
     *            The update stream that will be used to update
     * @param clazz
     *            The Class of the diffusionValue
     * @param topicSpecification
     *            The specification of the topic to create if there is no update stream
     * @param publishCf
     *            The publish future
     * @param <T>
     *            The class of the object being published
     */
    private <T> void setUpdateStream(
            final String path,
            final T diffusionValue,
            final UpdateStream<T> updateStream,
            final Class<T> clazz,
            final TopicSpecification topicSpecification,
            final CompletableFuture<?> publishCf) {
        try {
            // The callback runs outside the publishValue lock, so any map change made inside it
            // takes the lock itself.
            updateStream.set(diffusionValue).whenComplete((topicCreationResult, throwable) -> {
                if (throwable != null) {
                    final Throwable cause = throwable.getCause();
                    if (cause instanceof NoSuchTopicException) {
                        //Topic must have been removed in the meantime, create the topic and publish
                        createUpdateStreamAndSet(path, diffusionValue, clazz, topicSpecification, publishCf);
                    }
                    else if (isRetryableException(cause)) {
                        // The stream is dropped before the retry, so the retried publishValue
                        // finds no stream and creates a new one.
                        synchronized (this) {
                            updateStreamMap.remove(path);
                        }
                        // The retry goes through publishValue, unlike the NoSuchTopic branch, so
                        // it picks up whatever stream is current for the path when it runs.
                        retry(
                                new SourceUpdateImpl(
                                        path,
                                        diffusionValue,
                                        topicSpecification,
                                        () -> publishValue(
                                                path,
                                                diffusionValue,
                                                clazz,
                                                topicSpecification,
                                                publishCf),
                                        publishCf),
                                publishCf,
                                cause);
                    }
                    else {
                        completePublishCfWithException(path, cause, publishCf);
                    }
                }
                else {
                    removeFromPublishToCfMap(publishCf);
                    // The creation result comes from the stream's set, and only a real creation is
                    // registered.
                    if (TopicCreationResult.CREATED.equals(topicCreationResult)) {
                        registerTopicCreated(path);
                    }
                    publishCf.complete(null);
                }
            });
        }
        catch (final ClassCastException ex) {
            createUpdateStreamAndSet(path, diffusionValue, clazz, topicSpecification, publishCf);
        }
        catch (final SessionException ex) {
            completePublishCfWithException(path, ex, publishCf);
        }
    }

    /**
     * Create update stream on {@code path} and set the value.
     *
     * @param path
     *            The topic path to create an update stream on
     * @param convertedValue
     *            The value of the topic to set
     * @param clazz
     *            The class of convertedValue
     * @param topicSpecification
     *            The specification of the topic to create if there is no update stream
     * @param publishedCf
     *            The publish future
     * @param <T>
     *            The class of the object being published
     */
    private <T> void createUpdateStreamAndSet(
            final String path,
            final T convertedValue,
            final Class<T> clazz,
            final TopicSpecification topicSpecification,
            final CompletableFuture<?> publishedCf) {

        // The stream is created for this value class and specification; setting through it creates
        // the topic from the specification if it is missing.
        final UpdateStream<T> updateStream =
                diffusionClient.createUpdateStream(
                        path,
                        false,
                        clazz,
                        topicSpecification);

        LOG.debug("Created update stream for Diffusion topic {} with specification {}", path, topicSpecification);

        // The new stream replaces any earlier one for the path, so the stream that caused a type
        // mismatch is overwritten.
        synchronized (this) {
            updateStreamMap.put(path, updateStream);
        }

        setUpdateStream(path, convertedValue, updateStream, clazz, topicSpecification, publishedCf);
    }

    /**
     * @return The number of tracked update streams
     */
    int updateStreamsCount() {
        return updateStreamMap.size();
    }
}
