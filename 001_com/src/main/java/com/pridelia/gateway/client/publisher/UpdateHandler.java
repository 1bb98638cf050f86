package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.TopicUtils;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.converters.NonParameterisedConverterFactory;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.DiffusionClientException;
import com.pridelia.gateway.framework.exceptions.DiffusionSecurityException;
import com.pridelia.gateway.framework.exceptions.JSONPatchException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionSecurityException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.json.JSON;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract handler for a {@link SourceUpdate}.
 * <p>
 * Main purpose of this class is:
 * <ul>
 *     <li>
 *         Handle publication and patching for {@link SourceUpdate}.
 *     </li>
 *     <li>
 *         Conversion of {@link Update} into {@link SourceUpdate}.
 *     </li>
 *     <li>
 *         Handle retry logic in the event publication and patching fails.
 *     </li>
 * </ul>
 * </p>
 * <p>
 * <b>Thread safety note:</b> Implementing class should ensure implementation is thread safe.
 * </p>
 *
 * @param <I> The class type of the values being fed into this class.
 * @param <O> The class type of the values that are outputted from this class.
 *
 */
public abstract class UpdateHandler<I, O> {

    /**
     * Property name of the number of topics to remove in one call on the Diffusion server.
     */
    public static final String TOPIC_REMOVAL_BATCH_SIZE_SYS_PROP_NAME = "topic.removal.batch.size";

    private static final Logger LOG = LoggerFactory.getLogger(UpdateHandler.class);

    private static final TopicSelectors TOPIC_SELECTORS = Diffusion.topicSelectors();

    /**
     * Read once per instance from the system property, defaulting to 10. The constructor rejects
     * values below 1 because removeCreatedTopics divides by this value.
     */
    private final int topicRemovalBatchSize = Integer.getInteger(TOPIC_REMOVAL_BATCH_SIZE_SYS_PROP_NAME, 10);

    private final DiffusionClient diffusionClient;
    private final PublisherMeter publisherMeter;
    private final int publicationRetryLimit;
    private final InternalPayloadConverter<I, O> defaultPayloadConverter;
    private final UpdateConversionFacade updateConversionFacade;
    /**
     * Keyed by the future object itself. Each value is the next retry attempt number for that
     * pending update. An entry is removed when the future is completed exceptionally through this
     * class or when removeFromPublishToCfMap is called.
     */
    private final Map<CompletableFuture<?>, Integer> cfToCompleteToRetriesMap;
    /**
     * Used as a set of topic paths; the values are always null.
     */
    private final Map<String, Void> createdTopics;
    /**
     * Holds one metadata entry per distinct TopicProperties, so lookups depend on its equals and
     * hashCode.
     */
    private final Map<TopicProperties, TopicPropertiesMetadata<?>> topicPropertiesMetadataCache;

    private final UpdatePublisher updatePublisher;
    private final RetryHandler retryHandler;
    private final TopicSpecification defaultTopicSpecification;
    private final Class<O> defaultClazz;
    private final boolean hasPredefinedConverter;

    /**
     * Constructor.
     *
     * @param diffusionClient {@link DiffusionClient}
     * @param publisherMeter {@link PublisherMeter}
     * @param publicationRetryLimit Retry limit
     * @param updateConversionFacade {@link UpdateConversionFacade}
     * @param updatePublisher {@link UpdatePublisher}
     * @param retryHandler {@link RetryHandler}
     * @param internalPayloadConverter {@link InternalPayloadConverter} from the class type
     *  of the {@link Update} value feeding this class to the class type of the Diffusion topic value type.
     * @param topicSpecification {@link TopicSpecification} used when the created Diffusion topic
     *                                  is not time series, to what it's published on after conversion
     *                                  from an {@link Update}
     * @param hasPredefinedConverter  A <b>true</b> value indicates {@link InternalPayloadConverter} was provided in
     * {@link com.pridelia.gateway.services.source.CompleteSourceServiceProperties}, if <b>false</b> then  a
     * conversion exists that can be used for the input topic value type
     *
     * @throws IllegalStateException If the provided {@link InternalPayloadConverter} is <b>null</b>
     * @throws IllegalArgumentException If the property {@link #TOPIC_REMOVAL_BATCH_SIZE_SYS_PROP_NAME}
     * is lower than <b>1</b>.
     */
    public UpdateHandler(DiffusionClient diffusionClient,
                         PublisherMeter publisherMeter,
                         int publicationRetryLimit,
                         UpdateConversionFacade updateConversionFacade,
                         UpdatePublisher updatePublisher,
                         RetryHandler retryHandler,
                         InternalPayloadConverter<I, O> internalPayloadConverter,
                         TopicSpecification topicSpecification,
                         boolean hasPredefinedConverter) {

        // Wrapped as synchronized maps so that concurrent publish, retry and removal calls can
        // share them without any outside locking.
        this.cfToCompleteToRetriesMap = Collections.synchronizedMap(new IdentityHashMap<>());
        this.createdTopics = Collections.synchronizedMap(new SelfCleaningMap<>());
        this.topicPropertiesMetadataCache = Collections.synchronizedMap(new SelfCleaningMap<>());

        this.diffusionClient = diffusionClient;
        this.publisherMeter = publisherMeter;
        this.publicationRetryLimit = publicationRetryLimit;
        this.updateConversionFacade = updateConversionFacade;

        this.updatePublisher = updatePublisher;
        this.retryHandler = retryHandler;

        // This check must stay ahead of the getOutputType call below. Otherwise a null converter
        // fails with a NullPointerException instead of this exception.
        if (internalPayloadConverter == null) {
            throw new IllegalStateException("'internalPayloadConverter' is null");
        } else {
            defaultPayloadConverter = internalPayloadConverter;
        }
        this.defaultTopicSpecification = topicSpecification;
        this.defaultClazz = internalPayloadConverter.getOutputType();
        this.hasPredefinedConverter = hasPredefinedConverter;

        // A value of zero would make the batch division in removeCreatedTopics throw
        // ArithmeticException. Negative values are rejected as well.
        if (topicRemovalBatchSize < 1) {
            throw new IllegalArgumentException("Invalid batch size " + topicRemovalBatchSize + " set for topic removal.");
        }
    }

    /**
     * Publishes a provided update and returns a {@link CompletableFuture} which will complete when completed.
     *
     * @param path The path for the Diffusion topic being published to.
     * @param input The value being published.
     * @return {@link CompletableFuture} which will complete when update is completed.
     * @throws PayloadConversionException When payload conversion fails due to an exception being thrown.
     */
    public final CompletableFuture<?> publish(String path, Object input) throws PayloadConversionException {
        // Uses the converter, output class and specification that were fixed at construction.
        return publish(
            path,
            input,
            defaultPayloadConverter,
            defaultClazz,
            defaultTopicSpecification);
    }

    /**
     * Publishes a provided update and creates a Diffusion topic if not already created.
     * <p>
     *     <b>Note:</b> If a predefined converter has been supplied, the provided {@link TopicProperties} are
     *     ignored and the update is published as by {@link #publish(String, Object)}.
     * </p>
     *
     * @param path The path for the Diffusion topic being published to.
     * @param input The value being published.
     * @param topicProperties {@link TopicProperties} containing the properties describing the create Diffusion topic.
     * @return {@link CompletableFuture} which will complete when update is published.
     * @throws PayloadConversionException When payload conversion fails due to an exception being thrown.
     */
    public final CompletableFuture<?> publish(String path, Object input, TopicProperties topicProperties)
            throws PayloadConversionException {

        // With a predefined converter the topicProperties argument is ignored entirely, including
        // its topic type and specification.
        if (hasPredefinedConverter) {
            return publish(path, input);
        }

        // The converter lookup and specification building run once per distinct TopicProperties.
        // The synchronized map holds its lock while the mapping function runs, so concurrent first
        // calls compute it only once.
        final TopicPropertiesMetadata<?> topicPropertiesMetadata =
            topicPropertiesMetadataCache.computeIfAbsent(
                topicProperties,
                x -> computeTopicPropertiesMetadataCache(topicProperties));

        return publish(
            path,
            input,
            topicPropertiesMetadata.getPayloadConverter(),
            topicPropertiesMetadata.getClazz(),
            topicPropertiesMetadata.getTopicSpecification());
    }

    /**
     * Publishes a converted value to a Diffusion topic.
     * <p>
     *     <b>Note:</b> If publication succeeds then implementing class should be responsible for calling
     *     {@link UpdateHandler#registerTopicCreated(String)}.
     * </p>
     * <p>
     *     If publication fails dues to an {@link Throwable} then implementing class should retry using
     *     {@link UpdateHandler#retry(SourceUpdate, CompletableFuture, Throwable, boolean)}.
     * </p>
     *
     * @param path The path for the Diffusion topic being published to.
     * @param input The value being published.
     * @param clazz The input class type for the provided input value after conversion.
     * @param topicSpecification {@link TopicSpecification} for the Diffusion topic.
     * @param publishCf {@link CompletableFuture} to complete when update is published.
     * @param <T> The class type of the value after conversion.
     */
    protected abstract <T> void publishConvertedValue(String path,
                                                      Object input,
                                                      Class<T> clazz,
                                                      TopicSpecification topicSpecification,
                                                      CompletableFuture<?> publishCf);

    /**
     * Apply a JSON patch to a provided the Diffusion topic and returns a {@link CompletableFuture} which will be
     * completed when the patch is applied.
     *
     * @param path The path for the Diffusion topic being published to.
     * @param input The patch being applied to the Diffusion topic.
     * @return {@link CompletableFuture} which is completed when patch is applied.
     */
    protected abstract CompletableFuture<?> applyJSONPatch(String path, String input);

    /**
     * Sets the value for a the JSON patch operations for a provided a Diffusion topic.
     *
     * @param path The path for the Diffusion topic being published to.
     * @param jsonAtPatchRegistered The input being set on the Diffusion topic.
     */
    protected abstract void setInitialJsonValueForPatchUpdates(String path, JSON jsonAtPatchRegistered);

    /**
     * Checks if a {@link Throwable} is something that can be retried.
     *
     * @param ex {@link Throwable}
     * @return true if the exception is deemed as retryable, false otherwise.
     */
    protected boolean isRetryableException(Throwable ex) {
        // Only the given object is tested, not its cause. A CompletionException wrapping one of
        // these types returns false, and so do security and all other errors.
        return ex instanceof ClusterRoutingException ||
            ex instanceof SessionClosedException ||
            ex instanceof IncompatibleTopicException;
    }

    /**
     * Completes the provided {@link CompletableFuture} for publishing with an exception.
     *
     * @param path The path for the Diffusion topic being published to.
     * @param throwable {@link Throwable} which has caused the publication to fail.
     * @param publishCf {@link CompletableFuture} which will complete exceptionally.
     */
    protected final void completePublishCfWithException(
        String path,
        Throwable throwable,
        CompletableFuture<?> publishCf) {

        // This also drops the future's retry counter before completing it.
        completeCfWithException("Failed to publish to Diffusion topic: " + path, throwable, publishCf);
    }

    /**
     * Completes the provided {@link CompletableFuture} for patching with an exception.
     *
     * @param path The path for the Diffusion topic being patched to.
     * @param throwable {@link Throwable} which has caused the patching to fail.
     * @param patchCf {@link CompletableFuture} which will complete exceptionally.
     */
    protected final void completePatchCfWithException(
        String path,
        Throwable throwable,
        CompletableFuture<?> patchCf) {

        // Removed before completion so that callbacks triggered by completion already see the
        // retry counter gone.
        cfToCompleteToRetriesMap.remove(patchCf);
        // Security failures keep their own exception type; every other cause is reported as a
        // patch failure.
        if (throwable instanceof SessionSecurityException) {
            patchCf.completeExceptionally(
                    new DiffusionSecurityException("Failed to apply patch to Diffusion topic: " + path, throwable));
        } else {
            patchCf.completeExceptionally(
                    new JSONPatchException("Failed to apply patch to Diffusion topic: " + path, throwable));
        }


    }

    /**
     * Registers a topic as being created and increments created topic metric.
     *
     * @param topic The path for the Diffusion topic to register.
     */
    protected final void registerTopicCreated(String topic) {
        // Counts every call. Registering the same path twice increments the metric twice, while
        // the set still holds the path once.
        publisherMeter.incrementCreatedTopicTotalCounter();
        createdTopics.put(topic, null);
    }

    /**
     * Removes topic(s) by a provided topic selector.
     *
     * @param topicSelector The topic selector for the Diffusion topic to remove.
     * @return {@link CompletableFuture} which will be completed when topics are removed.
     */
    protected final CompletableFuture<?> removeTopicSelector(String topicSelector) {
        // The local entry is dropped only if server removal succeeds. On failure the path stays
        // registered for removeCreatedTopics.
        return
            removeTopicSelectorFromServer(TOPIC_SELECTORS.parse(topicSelector))
                .whenComplete((result, ex) -> {
                    if (ex == null) {
                        // The selector text itself is used as the key, so only a created-topic
                        // entry equal to that exact string is removed.
                        removeTopicCaches(topicSelector);
                    }
                });
    }

    /**
     * Removes all topics which have been created by this {@link UpdateHandler}.
     *
     * @return  {@link CompletableFuture} which will be completed when topics are removed.
     */
    protected final CompletableFuture<?> removeCreatedTopics() {
        // Avoids a server call when nothing was created; the returned future is already complete.
        if (createdTopics.isEmpty()) {
            LOG.info("No topics to remove");
            return CompletableFuture.completedFuture(null);
        }

        // The counter increments once per topic in stream order. With batch size 10 and 25 topics
        // the keys are 0, 1 and 2, giving batches of 10, 10 and 5, removed by three separate
        // server calls.
        final AtomicInteger counter = new AtomicInteger(0);

        // The combined future fails if any batch fails. The set is cleared either way, so topics
        // from a failed batch are no longer tracked.
        return CompletableFuture.allOf(
                createdTopics
                    .keySet()
                    .stream()
                    .collect(Collectors.groupingBy(topic -> counter.getAndIncrement() / topicRemovalBatchSize))
                    .values()
                    .stream()
                    .map(createdTopicBatch ->
                            removeTopicSelectorFromServer(
                                    TOPIC_SELECTORS.anyOf(createdTopicBatch.toArray(new String[0]))
                            )
                    )
                    .toArray(CompletableFuture<?>[]::new))
                .whenComplete((result, ex) ->
                        createdTopics.clear());
    }

    /**
     * Retry a {@link SourceUpdate}.
     *
     * @param update {@link SourceUpdate} to be retried.
     * @param cfToComplete {@link CompletableFuture} to complete when update is published or patched.
     * @param throwable {@link Throwable} that caused the failure.
     * @param retryForPatch Set to <b>true</b> if retrying for a JSON patch.
     */
    protected final void retry(
        SourceUpdate update,
        CompletableFuture<?> cfToComplete,
        Throwable throwable,
        boolean retryForPatch) {

        final String path = update.getPath();
        // The first failure for a future starts at attempt 1. The counter is kept per future, not
        // per path.
        final Integer attempt = cfToCompleteToRetriesMap.computeIfAbsent(cfToComplete, x -> 1);

        // With a limit of 3, attempts 1 to 3 are retried and the fourth failure completes the
        // future exceptionally. A limit of 0 never retries.
        if (attempt > publicationRetryLimit) {
            LOG.error("All retries to publish to " + path + " failed for "
                + publicationRetryLimit + " attempts");
            if (retryForPatch) {
                completePatchCfWithException(path, throwable, cfToComplete);
            } else {
                completePublishCfWithException(path, throwable, cfToComplete);
            }
        } else {
            // When trace logging is on, throwable must be non-null because its class name is
            // logged.
            if (LOG.isTraceEnabled()) {
                LOG.trace(
                        "Retry attempt: {} for {} update which failed due to {}",
                        attempt,
                        update,
                        throwable.getClass().getSimpleName());
            }
            // The counter is advanced before handing over, so a failure reported during the retry
            // handler's call already sees the next attempt number.
            cfToCompleteToRetriesMap.put(cfToComplete, attempt + 1);
            retryHandler.retry(update, cfToComplete, throwable);
        }
    }

    /**
     * Publishes a provided {@link SourceUpdate} to a {@link UpdatePublisher}.
     *
     * @param update {@link SourceUpdate} to be published.
     */
    protected final void publish(SourceUpdate update) {
        updatePublisher.publish(update);
    }

    /**
     * Removes a {@link CompletableFuture} for publishing from cache.
     *
     * @param publishCf {@link CompletableFuture} for publishing.
     */
    protected final void removeFromPublishToCfMap(CompletableFuture<?> publishCf) {
        // Drops only the retry counter; the caller remains responsible for completing the future.
        cfToCompleteToRetriesMap.remove(publishCf);
    }

    /**
     * Gets the {@link TopicSpecification} if no {@link TopicProperties} provided for publishing through
     * {@link UpdateHandler#publish(String, Object)}.
     *
     * @return {@link TopicSpecification} for publishing when no {@link TopicProperties} is provided.
     */
    protected final TopicSpecification getTopicSpecification() {
        return defaultTopicSpecification;
    }

    /**
     * Removes all caches (Excluding topic specification cache) for a provided topic.
     *
     * @param topic The path for the Diffusion topic being removed.
     */
    protected void removeTopicCaches(String topic) {
        createdTopics.remove(topic);
    }

    /**
     * Clears caches that were built up during the running of this {@link UpdateHandler}.
     */
    protected void clearCache() {
        createdTopics.clear();
        topicPropertiesMetadataCache.clear();
    }

    /**
     * Checks if the retry / publication map is empty.
     *
     * @return true if the retry / publication map is empty, false otherwise.
     */
    final boolean publicationCfMapIsEmpty() {
        return cfToCompleteToRetriesMap.isEmpty();
    }

    /**
     * Compute caching for a {@link TopicPropertiesMetadata}.
     *
     * @param topicProperties {@link TopicProperties}.
     * @return {@link TopicPropertiesMetadata} of the provided {@link TopicProperties}.
     */
    private TopicPropertiesMetadata<?> computeTopicPropertiesMetadataCache(TopicProperties topicProperties) {
        final TopicType passedTopicType = topicProperties.getTopicType();
        final Class<?> classTypeOfPassedTopicType = passedTopicType.getDataType();

        // The converter depends on the topic type alone. Two TopicProperties with the same type
        // share a converter and differ only in their specification.
        final InternalPayloadConverter<?, ?> internalPayloadConverterToUse =
                NonParameterisedConverterFactory.getConverterToConvertToDiffusionTopic(passedTopicType);

        final TopicSpecification topicSpecificationToUse = getTopicSpecification(topicProperties);

        return new TopicPropertiesMetadata(
                classTypeOfPassedTopicType,
                internalPayloadConverterToUse,
                topicSpecificationToUse);
    }

    /**
     * Converts a provided input into a {@link SourceUpdate} and returns a {@link CompletableFuture} which gets
     * completed once the input has successfully been published.
     *
     * @param path The path for the Diffusion topic being published to.
     * @param value The value being published.
     * @param payloadConverter The {@link InternalPayloadConverter} used to convert the input update.
     * @param clazz The input class type for the provided input value.
     * @param topicSpecification {@link TopicSpecification} for the Diffusion topic if not time series.
     * @return {@link CompletableFuture} which will complete when value has been published.
     * @throws PayloadConversionException when payload conversion fails due to an exception being thrown.
     */
    private CompletableFuture<?> publish(
            String path,
            Object value,
            InternalPayloadConverter<?, ?> payloadConverter,
            Class<?> clazz,
            TopicSpecification topicSpecification) throws PayloadConversionException {

        // Conversion runs on the caller's thread before anything is queued. A
        // PayloadConversionException is therefore thrown directly and no future is returned. The
        // runnable below reuses this converted value each time it runs.
        final Object convertedValue = updateConversionFacade.convert(value, payloadConverter);

        // Not completed in this method; publishConvertedValue or the completion and retry helpers
        // complete it.
        final CompletableFuture<Object> publishedCf = new CompletableFuture<>();
        if (LOG.isTraceEnabled()) {
            LOG.trace("Publishing update of class type '{}' to Diffusion topic '{}'", clazz.getSimpleName(), path);
        }
        // Handed to the UpdatePublisher, which decides when and on which thread the runnable runs.
        publish(
                new SourceUpdateImpl(
                        path,
                        convertedValue,
                        topicSpecification,
                        () -> publishConvertedValue(path, convertedValue, clazz, topicSpecification, publishedCf),
                        publishedCf));

        return publishedCf;
    }

    /**
     * Creates a {@link TopicSpecification} from a provided {@link TopicProperties}.
     *
     * @param topicProperties The {@link TopicProperties} for the specified topic.
     * @return {@link TopicSpecification} for the specified {@link TopicProperties}.
     */
    final TopicSpecification getTopicSpecification(TopicProperties topicProperties) {
        return TopicUtils.createTopicSpecification(
                topicProperties.getTopicType(),
                topicProperties.getPersistencePolicy(),
                topicProperties.isTimeSeries(),
                topicProperties.getTimeSeriesRetainedRange(),
                topicProperties.getTimeSeriesSubscriptionRange(),
                topicProperties.publishValuesOnly(),
                topicProperties.dontRetainValue(),
                topicProperties.getAdditionalProperties());
    }

    /**
     * Completes the provided {@link CompletableFuture} with an exception and removes it from the
     * retry / cf to complete map.
     *
     * @param message {@link Throwable} message for error.
     * @param throwable {@link Throwable} that caused the failure.
     * @param cfToComplete {@link CompletableFuture} to complete when update is published or patched.
     */
    private void completeCfWithException(
            String message,
            Throwable throwable,
            CompletableFuture<?> cfToComplete) {

        // Removed before completion so that dependent stages see no retry counter left for this
        // future.
        cfToCompleteToRetriesMap.remove(cfToComplete);

        // Only SessionSecurityException gets the security type. All other causes, including
        // non-Diffusion ones, become DiffusionClientException.
        if (throwable instanceof SessionSecurityException) {
            cfToComplete.completeExceptionally(new DiffusionSecurityException(message, throwable));
        } else {
            cfToComplete.completeExceptionally(new DiffusionClientException(message, throwable));
        }
    }

    /**
     * Removes topic(s) for a provided topic selector.
     *
     * @param topicSelector The topic selector for the Diffusion topic to remove.
     * @return {@link CompletableFuture} which will be completed when topics are removed.
     */
    private CompletableFuture<?> removeTopicSelectorFromServer(TopicSelector topicSelector) {
        // A separate future lets callers receive the wrapped exception types rather than the
        // client's raw failure.
        final CompletableFuture<?> removedCf = new CompletableFuture<>();

        diffusionClient
            .removeTopics(topicSelector)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Failed to remove topics for {} topic selector", topicSelector, ex);
                    // Reuses the publish wrapping, so a security failure becomes
                    // DiffusionSecurityException and anything else DiffusionClientException.
                    completeCfWithException("Failed to remove topics: " + topicSelector, ex, removedCf);
                } else {
                    int removedCount = result.getRemovedCount();
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Removed {} topics for {} topic selector.", removedCount, topicSelector);
                    }
                    // Counts the topics the server actually removed, which can differ from the
                    // number of paths in the selector.
                    publisherMeter.incrementRemoveTopicsRemovedTotalCounter(removedCount);
                    removedCf.complete(null);
                }
            });

        return removedCf;
    }

    /**
     * Gets the {@link RetryHandler} implementing class type.
     * For tests.
     *
     * @return {@link RetryHandler} implementing class type.
     */
    Class<?> getRetryHandlerClassType() {
        return retryHandler.getClass();
    }

    /**
     * Gets the {@link UpdatePublisher} implementing class type.
     * For tests.
     *
     * @return {@link UpdatePublisher} implementing class type.
     */
    Class<?> getUpdatePublisherClassType() {
        return updatePublisher.getClass();
    }

    /**
     * Checks whether a topic path is cached as being created within Diffusion.
     * For tests.
     *
     * @param topic The path for the Diffusion topic.
     * @return Value describing whether topic is cached as being created.
     */
    boolean isCreatedTopic(String topic) {
        return createdTopics.containsKey(topic);
    }

    /**
     * Get the count of topics which have been cached as being created within Diffusion.
     * For tests.
     *
     * @return count of cached topics created within Diffusion.
     */
    int createdTopicsCount() {
        return createdTopics.size();
    }

    /**
     * Get the {@link TopicPropertiesMetadata} for a provided {@link TopicProperties}.
     * For tests.
     *
     * @param topicProperties {@link TopicProperties}
     * @return Cached {@link TopicPropertiesMetadata}.
     */
    TopicPropertiesMetadata<?> getTopicPropertiesMetadata(TopicProperties topicProperties) {
        return topicPropertiesMetadataCache.get(topicProperties);
    }

    /**
     * Get count of {@link TopicProperties} which have been cached.
     * For tests.
     *
     * @return count of cached {@link TopicProperties}.
     */
    int getTopicPropertiesMetadataCount() {
        return topicPropertiesMetadataCache.size();
    }

    /**
     * Access {@link UpdateHandler#hasPredefinedConverter}. For tests.
     *
     * @return <b>true</b> if update handler has predefined converter.
     */
    boolean hasPredefinedConverter() {
        return hasPredefinedConverter;
    }

    /**
     * Get the {@link UpdatePublisher}. For tests.
     *
     * @return {@link UpdatePublisher}.
     */
    final UpdatePublisher getUpdatePublisher() {
        return updatePublisher;
    }
}
