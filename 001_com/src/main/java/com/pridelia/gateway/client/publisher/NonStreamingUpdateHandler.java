/*
 * Publishes converted values to Diffusion topics and applies JSON patches to them, creating a
 * topic when it is missing. A value for a path not yet recorded in publishedTopics goes through
 * addAndSetTopic, which creates the topic if needed and records the path; later values for that
 * path go straight to setTopic, which falls back to addAndSetTopic if the server reports no such
 * topic. A patch is wrapped in a SourceUpdateImpl whose publish function runs applyPatch; a
 * missing topic is first created with a registered initial value or an empty JSON object, and then
 * the patch is retried. Each step either completes the caller's future or hands retry a
 * SourceUpdateImpl whose publish function re-runs that same step with the same future.
 */
package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.framework.exceptions.JSONPatchException;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.features.NoSuchTopicException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.json.JSON;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An implementation of {@link UpdateHandler} for non streaming updates
 *
 * @param <I> internal payload
 * @param <O> output payload
 */
@ThreadSafe
public final class NonStreamingUpdateHandler<I, O> extends UpdateHandler<I, O> {

    private static final Logger LOG = LoggerFactory.getLogger(NonStreamingUpdateHandler.class);
    /**
     * Empty JSON object used as the initial value of a topic created for a patch when no other
     * initial value has been registered for its path.
     */
    private static final JSON DEFAULT_JSON_VALUE_FOR_PATCH_TOPIC =
        Diffusion.dataTypes().json().fromJsonString("{}");

    private final DiffusionClient diffusionClient;
    /**
     * Paths whose addAndSet has succeeded; only the keys are used, and every value is null.
     * Completion callbacks may update it from other threads, hence the synchronized wrapper.
     */
    private final Map<String, Void> publishedTopics = Collections.synchronizedMap(new SelfCleaningMap<>());
    /**
     * Initial value to create a topic with when a patch targets a missing topic; an absent entry
     * means the empty-object default.
     */
    private final Map<String, JSON> topicToInitialJsonValueMap = Collections.synchronizedMap(new SelfCleaningMap<>());

    public NonStreamingUpdateHandler(DiffusionClient diffusionClient,
                              PublisherMeter publisherMeter,
                              TopicSpecification topicSpecification,
                              InternalPayloadConverter<I, O> internalPayloadConverter,
                              int publicationRetryLimit,
                              UpdateConversionFacade updateConversionFacade,
                              UpdatePublisher updatePublisher,
                              RetryHandler retryHandler,
                              boolean hasPredefinedConverter) {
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
    }

    @Override
    protected <T> void publishConvertedValue(String path,
                                             Object convertedValue,
                                             Class<T> clazz,
                                             TopicSpecification topicSpecification,
                                             CompletableFuture<?> publishCf) {
        // A known path uses a plain set, and an unknown one uses addAndSet. For example, the first
        // value for "a/b" goes through addAndSetTopic; once that succeeds "a/b" is recorded, so
        // the next value for "a/b" goes through setTopic.
        final T actualConvertedValue = clazz.cast(convertedValue);
        if (publishedTopics.containsKey(path)) {
            setTopic(path, clazz.cast(convertedValue), clazz, topicSpecification, publishCf);
        } else {
            addAndSetTopic(path, actualConvertedValue, clazz, topicSpecification, publishCf);
        }
    }

    @Override
    public CompletableFuture<?> applyJSONPatch(String path, String patch) {
        // Returned to the caller and also carried by the SourceUpdateImpl, so whichever run of
        // applyPatch finishes the patch completes this same future.
        final CompletableFuture<?> patchCf = new CompletableFuture<>();
        LOG.trace("Sending json patch {} for {} topic", patch, path);

        final TopicSpecification topicSpecification = getTopicSpecification();
        // The patch is not applied here; publish receives an update whose publish function calls
        // applyPatch.
        publish(new SourceUpdateImpl(path,
            patch,
            topicSpecification,
            () -> applyPatch(path, patch, topicSpecification, patchCf),
            patchCf));
        return patchCf;
    }

    @Override
    protected void setInitialJsonValueForPatchUpdates(String path, JSON jsonValue) {
        // Registering the default removes any stored value instead of storing it, because a
        // missing entry already makes applyPatch use the default, so the map only ever holds
        // non-default values.
        if (DEFAULT_JSON_VALUE_FOR_PATCH_TOPIC.equals(jsonValue)) {
            topicToInitialJsonValueMap.remove(path);
            return;
        }
        topicToInitialJsonValueMap.put(path, jsonValue);
    }

    @Override
    public void clearCache() {
        super.clearCache();
        // With the set emptied, the next value for any path goes through addAndSetTopic again.
        publishedTopics.clear();
    }

    @Override
    protected void removeTopicCaches(String topic) {
        super.removeTopicCaches(topic);
        // The next value for this topic goes through addAndSetTopic and so recreates the topic if
        // it is gone.
        publishedTopics.remove(topic);
    }

    <T> void setTopic(String path,
                      T valueToPublish,
                      Class<T> clazz,
                      TopicSpecification topicSpecification,
                      CompletableFuture<?> cfToComplete) {
        LOG.debug("Publishing {} to {}", valueToPublish, path);
        try {
            diffusionClient.set(path, clazz, valueToPublish).whenComplete((result, ex) -> {
                if (ex != null) {
                    // Unwraps a CompletionException so the instanceof checks below see the
                    // Diffusion exception itself.
                    final Throwable cause = ex instanceof CompletionException ? ex.getCause() : ex;

                    if (cause instanceof NoSuchTopicException) {
                        // The topic is gone although the path was recorded, so the value is sent
                        // again through topic creation with the same future.
                        addAndSetTopic(path, valueToPublish, clazz, topicSpecification, cfToComplete);
                    } else if (isRetryableException(cause)) {
                        // The retried update re-runs setTopic with the same arguments and future;
                        // false marks a value publication rather than a patch.
                        retry(new SourceUpdateImpl(
                            path,
                            valueToPublish,
                            topicSpecification,
                            () -> setTopic(path, valueToPublish, clazz, topicSpecification, cfToComplete),
                            cfToComplete), cfToComplete, cause, false);
                    } else {
                        LOG.error("Failed to publish to Diffusion topic path: {}.", path);
                        completePublishCfWithException(path, cause, cfToComplete);
                    }
                } else {
                    // Success completes the future with null.
                    removeFromPublishToCfMap(cfToComplete);
                    cfToComplete.complete(null);
                }
            });
        } catch (final NullPointerException ex) {
            completePublishCfWithException(path, ex, cfToComplete);
        }
    }

    <T> void addAndSetTopic(String path,
                            T valueToPublish,
                            Class<T> valueClazz,
                            TopicSpecification topicSpecification,
                            CompletableFuture<?> cfToComplete) {
        LOG.info("Creating topic '{}' with specification {}", path, topicSpecification);
        try {
            diffusionClient
                .addAndSet(path, topicSpecification, valueClazz, valueToPublish)
                .whenComplete((topicCreationResult, ex) -> {
                    if (ex != null) {
                        final Throwable cause = ex instanceof CompletionException ? ex.getCause() : ex;

                        // No NoSuchTopicException branch is needed here, because addAndSet creates
                        // the topic.
                        if (isRetryableException(cause)) {
                            retry(new SourceUpdateImpl(
                                path,
                                valueToPublish,
                                topicSpecification,
                                () -> addAndSetTopic(path, valueToPublish, valueClazz, topicSpecification, cfToComplete),
                                cfToComplete), cfToComplete, cause, false);
                        } else {
                            LOG.error("Failed to publish to Diffusion topic path: {}", path);
                            completePublishCfWithException(path, cause, cfToComplete);
                        }
                    } else {
                        // The path is recorded whether the topic was just created or already
                        // existed, but only a CREATED result is registered as a new topic.
                        publishedTopics.put(path, null);
                        if (TopicCreationResult.CREATED.equals(topicCreationResult)) {
                            registerTopicCreated(path);
                        }
                        removeFromPublishToCfMap(cfToComplete);
                        cfToComplete.complete(null);
                    }
                });
        } catch (final NullPointerException | IllegalArgumentException | IncompatibleTopicException ex) {
            // Exceptions thrown synchronously by the addAndSet call fail the future rather than
            // reaching the caller.
            completePublishCfWithException(path, ex, cfToComplete);
        }
    }

    void applyPatch(String path,
                    String patch,
                    TopicSpecification topicSpecification,
                    CompletableFuture<?> patchCf) {
        diffusionClient.applyJsonPatch(path, patch).whenComplete((result, ex) -> {
            if (ex != null) {
                final Throwable cause = ex.getCause();
                if (cause instanceof NoSuchTopicException) {
                    // A separate future is used for topic creation so that its success does not
                    // complete patchCf; the patch still has to be applied afterwards.
                    final CompletableFuture<?> topicCreationCf = new CompletableFuture<>();
                    final JSON initialValue = topicToInitialJsonValueMap.get(path);
                    addAndSetTopic(path,
                        initialValue == null ? DEFAULT_JSON_VALUE_FOR_PATCH_TOPIC : initialValue,
                        JSON.class,
                        topicSpecification,
                        topicCreationCf);
                    // If creation fails, patchCf fails; if it succeeds, the patch is retried with
                    // the original NoSuchTopicException and true for a patch.
                    topicCreationCf.whenComplete((res, throwable) -> {
                        if (throwable != null) {
                            completePatchCfWithException(path, throwable.getCause(), patchCf);
                        } else {
                            retry(new SourceUpdateImpl(
                                path,
                                patch,
                                topicSpecification,
                                () -> applyPatch(path, patch, topicSpecification, patchCf),
                                patchCf), patchCf, cause, true);
                        }
                    });
                } else if (isRetryableException(cause)) {
                    // A retryable failure re-runs applyPatch with the same future.
                    retry(new SourceUpdateImpl(
                        path,
                        patch,
                        topicSpecification,
                        () -> applyPatch(path, patch, topicSpecification, patchCf),
                        patchCf), patchCf, cause, true);
                } else {
                    LOG.error("Failed to apply patch to Diffusion topic path: {}.", path);
                    completePatchCfWithException(path, cause, patchCf);
                }
            } else {
                removeFromPublishToCfMap(patchCf);
                LOG.trace("Result from patch: {}", result);
                // A patch call can complete normally and still report a failed operation, in which
                // case patchCf fails with a JSONPatchException holding the value from
                // failedOperation.
                final Optional<Integer> failedOperations = result.failedOperation();
                if (failedOperations.isPresent()) {
                    patchCf.completeExceptionally(new JSONPatchException(failedOperations.get()));
                } else {
                    patchCf.complete(null);
                }
            }
        });
    }

    /**
     * Number of paths currently recorded as published.
     */
    int publishedTopicsCount() {
        return publishedTopics.size();
    }

    /**
     * Stored initial value for the path, or null when none is stored, including after the default
     * was registered.
     */
    JSON getInitialJsonValue(String path) {
        return topicToInitialJsonValueMap.get(path);
    }

}
