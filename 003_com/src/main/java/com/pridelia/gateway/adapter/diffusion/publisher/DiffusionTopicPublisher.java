/*
 * Base class for publishing values to Diffusion topics with retries, metrics and tracking of the
 * topics a service created. publish wraps each value in a SourceUpdateImpl whose callback calls
 * the subclass's publishValue with a shared future, and the update publisher decides when that
 * callback runs. Subclasses complete that future, call retry for failures they treat as retryable,
 * which counts attempts per future and hands the update to the retry handler, and call
 * registerTopicCreated for topics they add. With the SERVICE persistence policy, cleanUp and
 * pausing remove the tracked topics from the server in batches and then forget them.
 */
package com.pridelia.gateway.adapter.diffusion.publisher;

import com.pridelia.gateway.adapter.diffusion.metrics.RemotePublisherMetricsService;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.client.publisher.RetryHandler;
import com.pridelia.gateway.client.publisher.SourceUpdate;
import com.pridelia.gateway.client.publisher.SourceUpdateImpl;
import com.pridelia.gateway.client.publisher.UpdatePublisher;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.features.IncompatibleTopicException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public abstract class DiffusionTopicPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionTopicPublisher.class);
    private static final TopicSelectors TOPIC_SELECTORS = Diffusion.topicSelectors();
    /**
     * Read from the system property when the instance is built, defaulting to 10; field
     * initialisers run before the constructor body, so the check there sees this value.
     */
    private final int topicRemovalBatchSize = Integer.getInteger("topic.removal.batch.size", 10);
    private final DiffusionClient diffusionClient;
    private final int publicationRetryLimit;
    /**
     * Maps each pending publication future to the attempt number its next retry will have.
     * IdentityHashMap compares keys by reference, so each future gets its own entry.
     */
    private final Map<CompletableFuture<?>, Integer> cfToCompleteToRetriesMap =
        Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Used as a set of topic paths; every value stored is null.
     */
    private final Map<String, Void> createdTopics = Collections.synchronizedMap(new SelfCleaningMap<>());
    private final UpdatePublisher updatePublisher;
    private final RetryHandler retryHandler;
    private final TopicProperties.PersistencePolicy persistencePolicy;
    private final RemotePublisherMetricsService remotePublisherMetricsService;
    private final StateHandler stateHandler;
    private final String serviceName;

    public DiffusionTopicPublisher(
        DiffusionClient diffusionClient,
        int publicationRetryLimit,
        UpdatePublisher updatePublisher,
        RetryHandler retryHandler,
        TopicProperties.PersistencePolicy persistencePolicy,
        RemotePublisherMetricsService remotePublisherMetricsService,
        StateHandler stateHandler,
        String serviceName) {
        this.diffusionClient = diffusionClient;
        this.publicationRetryLimit = publicationRetryLimit;
        this.updatePublisher = updatePublisher;
        this.retryHandler = retryHandler;
        this.persistencePolicy = persistencePolicy;
        this.remotePublisherMetricsService = remotePublisherMetricsService;
        this.stateHandler = stateHandler;
        this.serviceName = serviceName;

        // A size below 1 is rejected here, because checkAndRemoveCreatedTopics divides by it to
        // form removal batches.
        if (topicRemovalBatchSize < 1) {
            throw new IllegalArgumentException("Topic removal batch size, set with the " +
                "system property 'topic.removal.batch.size', must be 1 or greater.");
        }
    }

    /**
     * Passes the update to the update publisher, which publishes it to
     * the server asynchronously. Publications are ignored while the service is paused.
     * @param path The path to publish to.
     * @param value The value to publish.
     * @param clazz The class of the value to publish.
     * @param topicSpecification The topic specification for the topic being published to.
     * @return A completable future for this publication's completion.
     */
    public final <T> CompletableFuture<?> publish(
        String path,
        Object value,
        Class<T> clazz,
        TopicSpecification topicSpecification) {

        // While paused, the caller gets a future that has already completed normally with null, so
        // a skipped publication looks the same as a successful one.
        if (ServiceState.PAUSED.equals(stateHandler.getState())) {
            LOG.warn("Ignoring publication to {} as this service is paused", path);
            return CompletableFuture.completedFuture(null);
        }

        // This one future is shared by the SourceUpdate, every publishValue call made through the
        // callback, the retry bookkeeping and the metrics below.
        final CompletableFuture<Object> publishedCf = new CompletableFuture<>();

        LOG.trace("Publishing {} to {}", value, path);
        remotePublisherMetricsService.incrementPublishRequestTotalCounter(path);
        // Taken before the update is handed over, so the recorded duration covers queuing and all
        // retries up to completion.
        final long startTime = System.currentTimeMillis();
        // The lambda defers publishValue until the update publisher invokes it. publishedCf is
        // passed both to the update and to publishValue, so whichever side finishes the work
        // completes the same future.
        updatePublisher.publish(
            new SourceUpdateImpl(path,
                value,
                topicSpecification,
                () ->
                    publishValue(
                        path,
                        value,
                        clazz,
                        topicSpecification,
                        publishedCf),
                publishedCf));

        // The duration is recorded whatever the outcome; then exactly one of the failure or
        // success counters is incremented.
        publishedCf.whenComplete((result, ex) -> {
            remotePublisherMetricsService.recordPublishRequestDurationTimer(
                path, System.currentTimeMillis() - startTime);
            if (ex != null) {
                remotePublisherMetricsService.incrementPublishRequestFailedTotalCounter(path, ex);
            } else {
                LOG.debug("Successfully published to topic '{}'", path);
                remotePublisherMetricsService.incrementPublishRequestSuccessTotalCounter(path);
            }
        });

        return publishedCf;
    }

    public final CompletableFuture<?> cleanUp() {
        remotePublisherMetricsService.removeMeters();
        // Uses REQUESTED as the reason, so the topics are removed whenever the persistence policy
        // is SERVICE.
        return checkAndRemoveCreatedTopics(ServiceHandler.PauseReason.REQUESTED);
    }

    public final CompletableFuture<?> checkAndRemoveCreatedTopics(
        ServiceHandler.PauseReason pauseReason) {

        // Topics are removed only when the policy is SERVICE and the reason is anything but
        // DISCONNECTED; in every other case the result is an already completed future.
        if (TopicProperties.PersistencePolicy.SERVICE.equals(persistencePolicy) &&
            !ServiceHandler.PauseReason.DISCONNECTED.equals(pauseReason)) {

            LOG.info("Removing all topics created by this service");
            // whenComplete only logs, so a failed removal still fails the returned future.
            return checkAndRemoveCreatedTopics()
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOG.error("Failed to remove owned topics when trying to pause service '{}'",
                            serviceName);
                    }
                });
        }

        return CompletableFuture.completedFuture(null);
    }

    public void clearCache() {
        // Forgets the tracked topics without removing them from the server, so a later cleanUp
        // will not remove them.
        createdTopics.clear();
    }

    public CompletableFuture<?> removeTopic(String topicPath) {
        // The path is parsed as a selector, and it leaves the tracked set only after the server
        // removal succeeds.
        return removeTopicSelectorFromServer(TOPIC_SELECTORS.parse(topicPath))
            .whenComplete((result, ex) -> {
                if (ex == null) {
                    createdTopics.remove(topicPath);
                }
            });
    }

    protected abstract <T> void publishValue(
        String path,
        Object value,
        Class<T> clazz,
        TopicSpecification topicSpecification,
        CompletableFuture<?> publishedCf);

    /**
     * Determine if a publication that failed with this exception may be retried.
     * @param ex Exception from the publication.
     * @return {@code true} if the exception indicates a retryable condition, {@code false} otherwise.
     */
    protected boolean isRetryableException(Throwable ex) {
        // Subclasses may override this; any other exception type is treated as not retryable.
        return ex instanceof ClusterRoutingException ||
            ex instanceof SessionClosedException ||
            ex instanceof IncompatibleTopicException;
    }

    protected final void completePublishCfWithException(
        String path,
        Throwable throwable,
        CompletableFuture<?> publishCf) {

        LOG.error("Failed to publish to Diffusion topic: " + path);
        completeCfWithException(throwable, publishCf);
    }

    protected final void registerTopicCreated(String topic) {
        createdTopics.put(topic, null);
    }

    protected final void retry(
        SourceUpdate update,
        CompletableFuture<?> cfToComplete,
        Throwable throwable) {

        final String path = update.getPath();
        // The first retry of a future stores 1. With a limit of 3, calls one to three retry and
        // store 2, 3 and 4; the fourth call reads 4, which is over 3, so the future fails. A limit
        // of 0 fails the future on its first call.
        final int attempt = cfToCompleteToRetriesMap.computeIfAbsent(cfToComplete, x -> 1);
        if (attempt > publicationRetryLimit) {
            LOG.error(
                "All retries to publish to " + path + " failed for " +
                    publicationRetryLimit + " attempts");
            completePublishCfWithException(path, throwable, cfToComplete);
        } else {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Retry attempt: {} for {} update which failed due to {}",
                    attempt,
                    update,
                    throwable.getClass().getSimpleName());
            }
            // The next attempt number is stored before the retry handler runs, in case it calls
            // retry again right away.
            cfToCompleteToRetriesMap.put(cfToComplete, attempt + 1);
            retryHandler.retry(update, cfToComplete, throwable);
        }
    }

    protected final void removeFromPublishToCfMap(CompletableFuture<?> publishCf) {
        // Drops the attempt count for a finished publication so the map does not keep that future.
        cfToCompleteToRetriesMap.remove(publishCf);
    }

    protected void removeFromCache(String topic) {
        createdTopics.remove(topic);
    }

    private void completeCfWithException(
        Throwable throwable,
        CompletableFuture<?> cfToComplete) {

        // The entry is removed before completion, so code reacting to the failure already sees the
        // map without it.
        cfToCompleteToRetriesMap.remove(cfToComplete);
        cfToComplete.completeExceptionally(throwable);
    }

    private CompletableFuture<?> removeTopicSelectorFromServer(TopicSelector topicSelector) {
        // Failures are only logged here and still reach the caller; on success, the log shows how
        // many topics the server removed.
        return diffusionClient.removeTopics(topicSelector)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Failed to remove topics '{}' for service '{}'",
                        topicSelector,
                        serviceName);
                } else {
                    LOG.info("Removed {} topics that matched {} for service '{}'.",
                        result.getRemovedCount(),
                        topicSelector,
                        serviceName);
                }
            });
    }

    /**
     * Topics are grouped by index divided by the batch size. With 25 topics and a batch size of
     * 10, indices 0-9, 10-19 and 20-24 form three anyOf selectors, giving three removal calls.
     * allOf fails if any of them fails, and the tracked set is cleared whether or not they
     * succeed.
     */
    private synchronized CompletableFuture<?> checkAndRemoveCreatedTopics() {
        if (createdTopics.isEmpty()) {
            LOG.info("No topics to remove");
            return CompletableFuture.completedFuture(null);
        }

        // topics are removed in batches of topicRemovalBatchSize, one topic selector per batch
        final AtomicInteger counter = new AtomicInteger(0);
        return CompletableFuture.allOf(createdTopics
            .keySet()
            .stream()
            .collect(Collectors.groupingBy(topic -> counter.getAndIncrement() / topicRemovalBatchSize))
            .values()
            .stream()
            .map(createdTopicBatch ->
                removeTopicSelectorFromServer(
                    TOPIC_SELECTORS.anyOf(createdTopicBatch.toArray(new String[0]))))
            .toArray(CompletableFuture[]::new))
            .whenComplete((result, ex) -> createdTopics.clear());
    }

    boolean isCreatedTopic(String topic) {
        // Package-private view of the tracked set, alongside createdTopicsCount and
        // publicationCfMapIsEmpty.
        return createdTopics.containsKey(topic);
    }

    int createdTopicsCount() {
        return createdTopics.size();
    }

    final boolean publicationCfMapIsEmpty() {
        return cfToCompleteToRetriesMap.isEmpty();
    }

    public boolean hasExpectedClasses(Class<?> retryHandlerClazz, Class<?> updatesPublisherClazz) {
        // Exact class equality: a subclass of the expected retry handler or update publisher class
        // does not match.
        return retryHandler.getClass().equals(retryHandlerClazz) &&
            updatePublisher.getClass().equals(updatesPublisherClazz);
    }
}
