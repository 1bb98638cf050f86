/*
 * Publishes converted values through one Diffusion update stream per path, created lazily by
 * getUpdateStream and cached in updateStreamMap. When a set on a stream reports a missing topic,
 * the stream is dropped and rebuilt, and the value is set again; on a retryable failure the stream
 * is dropped and retry re-runs publishConvertedValue, which builds a fresh stream. Any other
 * failure completes the caller's future exceptionally. Patch operations are rejected, and clearing
 * caches also discards the cached streams.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.json.JSON;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link UpdateHandler} for streaming updates
 *
 * @param <I> internal payload
 * @param <O> output payload
 */
@ThreadSafe
public final class StreamingUpdateHandler<I, O> extends UpdateHandler<I, O> {

    private static final Logger LOG = LoggerFactory.getLogger(StreamingUpdateHandler.class);

    private final DiffusionClient diffusionClient;

    /**
     * Path to cached update stream; an entry is removed whenever its stream fails, so the next
     * getUpdateStream call creates a new one.
     */
    private final Map<String, UpdateStream<?>> updateStreamMap = Collections.synchronizedMap(new SelfCleaningMap<>());
    /**
     * Passed to each createUpdateStream call made for this handler.
     */
    private final boolean suppressDeltas;

    public StreamingUpdateHandler(DiffusionClient diffusionClient,
                           PublisherMeter publisherMeter,
                           TopicSpecification topicSpecification,
                           InternalPayloadConverter<I, O> internalPayloadConverter,
                           int publicationRetryLimit,
                           UpdateConversionFacade updateConversionFacade,
                           UpdatePublisher updatePublisher,
                           RetryHandler retryHandler,
                           boolean hasPredefinedConverter,
                           boolean suppressDeltas) {
        super(
            diffusionClient,
            publisherMeter,
            publicationRetryLimit,
            updateConversionFacade,
            updatePublisher,
            retryHandler,
            internalPayloadConverter,
            topicSpecification,
            hasPredefinedConverter);
        this.diffusionClient = diffusionClient;
        this.suppressDeltas = suppressDeltas;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected <T> void publishConvertedValue(String path,
                                             Object convertedValue,
                                             Class<T> clazz,
                                             TopicSpecification topicSpecification,
                                             CompletableFuture<?> publishedCf) {
        // The cast to UpdateStream<T> is unchecked and so never throws here; a cached stream of
        // another value type is handled inside setUpdateStream.
        setUpdateStream(
            path,
            clazz.cast(convertedValue),
            (UpdateStream<T>) getUpdateStream(path, clazz, topicSpecification),
            clazz,
            topicSpecification,
            publishedCf);
    }

    @Override
    public CompletableFuture<?> applyJSONPatch(String path, String patch) {
        // Callers get an IllegalStateException thrown synchronously, not a failed future.
        throw new IllegalStateException("Applying patch is not allowed for publishing streaming updates");
    }

    @Override
    protected void setInitialJsonValueForPatchUpdates(String path, JSON jsonValue) {
        throw new IllegalStateException("Patch related operation is not allowed for publishing streaming updates");
    }

    @Override
    public void clearCache() {
        super.clearCache();
        // Emptying the stream cache makes the next value for every path create a new stream.
        updateStreamMap.clear();
    }

    @Override
    protected void removeTopicCaches(String topic) {
        super.removeTopicCaches(topic);
        updateStreamMap.remove(topic);
    }

    private <T> void setUpdateStream(String path,
                                     T diffusionValue,
                                     UpdateStream<T> updateStream,
                                     Class<T> clazz,
                                     TopicSpecification topicSpecification,
                                     CompletableFuture<?> publishCf) {
        try {
            // The set completes with a TopicCreationResult, so the stream can create the topic;
            // only a CREATED result is registered.
            updateStream.set(diffusionValue).whenComplete((topicCreationResult, throwable) -> {
                if (throwable != null) {
                    final Throwable cause = throwable instanceof CompletionException
                        ? throwable.getCause() : throwable;

                    if (cause instanceof NoSuchTopicException) {
                        // The stream is rebuilt and the value set again with the same future,
                        // without going through retry.
                        resetUpdateStreamAndSet(path, diffusionValue, clazz, topicSpecification, publishCf);
                    } else if (isRetryableException(cause)) {
                        // The stream is dropped before retrying so that the retried
                        // publishConvertedValue gets a fresh stream from getUpdateStream.
                        updateStreamMap.remove(path);
                        retry(new SourceUpdateImpl(
                            path,
                            diffusionValue,
                            topicSpecification,
                            () -> publishConvertedValue(path, diffusionValue, clazz, topicSpecification, publishCf),
                            publishCf), publishCf, cause, false);
                    } else {
                        LOG.error("Failed to publish to Diffusion topic '{}'", path, cause);
                        completePublishCfWithException(path, cause, publishCf);
                    }
                } else {
                    removeFromPublishToCfMap(publishCf);
                    if (TopicCreationResult.CREATED.equals(topicCreationResult)) {
                        registerTopicCreated(path);
                    }
                    publishCf.complete(null);
                }
            });
        } catch (final ClassCastException ex) {
            // If the cached update stream does not fit the value type, recreate the update stream
            resetUpdateStreamAndSet(path, diffusionValue, clazz, topicSpecification, publishCf);
        } catch (final SessionException ex) {
            // A SessionException thrown by the set call itself fails the future.
            completePublishCfWithException(path, ex, publishCf);
        }
    }

    @Override
    protected boolean isRetryableException(Throwable ex) {
        // An invalid update stream counts as retryable here, because the retry path discards the
        // cached stream and builds a new one.
        return super.isRetryableException(ex) || ex instanceof InvalidUpdateStreamException;
    }

    /**
     * Synchronized so that the check and put are atomic among calls to this method, so two callers
     * missing the same path do not each create a stream.
     */
    private synchronized <T> UpdateStream<?> getUpdateStream(String path,
                                                             Class<T> clazz,
                                                             TopicSpecification topicSpecification) {
        UpdateStream<?> updateStream = updateStreamMap.get(path);
        if (updateStream == null) {
            LOG.debug("Creating update stream for {} Diffusion topic with {}.", path, topicSpecification);
            updateStream = diffusionClient.createUpdateStream(path, suppressDeltas, clazz, topicSpecification);
            updateStreamMap.put(path, updateStream);
        }
        return updateStream;
    }

    @SuppressWarnings("unchecked")
    private <T> void resetUpdateStreamAndSet(String path,
                                             T convertedValue,
                                             Class<T> clazz,
                                             TopicSpecification topicSpecification,
                                             CompletableFuture<?> publishedCf) {
        // Removing the entry first forces getUpdateStream to build a new stream instead of
        // returning the failed one.
        updateStreamMap.remove(path);
        setUpdateStream(
            path,
            convertedValue,
            (UpdateStream<T>) getUpdateStream(path, clazz, topicSpecification),
            clazz,
            topicSpecification,
            publishedCf);
    }

    /**
     * Number of update streams currently cached.
     */
    int updateStreamsCount() {
        return updateStreamMap.size();
    }
}
