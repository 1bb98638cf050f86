/*
 * Relays values from topics on a remote Diffusion server to topics on the local server, acting
 * both as the gateway's streaming source and as the value stream that receives remote updates.
 * start opens the remote session. Subscription callbacks fill two caches, one mapping source path
 * to target path and one mapping source specification to final topic properties, and onValue reads
 * both to publish each update through the PublisherDelegate. Unsubscription and close drain the
 * caches, optionally removing stale local topics first, while stop releases the subscriber, the
 * register and client entries, and the meters. The started flag changes only through setStarted.
 */
package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.config.StreamFromRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.metrics.RemoteSubscriberMetricsService;
import com.pridelia.gateway.adapter.diffusion.publisher.PublisherDelegate;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriber;
import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriptionRegisterManager;
import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetch topic events. Monitors for updates and publishes them to the local server.
 */
@NotThreadSafe
public abstract class StreamerFromRemote implements StatusReporterStreamingHandler, Topics.ValueStream<Object> {

    private static final Logger LOG = LoggerFactory.getLogger(StreamerFromRemote.class);
    /**
     * Caches the mapped target path for each remote source path, so the mapping function runs once
     * per topic instead of on every update. It is wrapped as synchronized because stream callbacks
     * and future completions can both write to it.
     */
    private final Map<String, String> mappedTargetTopics = Collections.synchronizedMap(new SelfCleaningMap<>());
    /**
     * Keyed by specification rather than by path, so topics whose specifications are equal share
     * one entry of derived properties.
     */
    private final Map<TopicSpecification, TopicProperties> mappedTopicProperties =
        Collections.synchronizedMap(new SelfCleaningMap<>());
    private final DiffusionClientManager diffusionClientManager;
    private final DiffusionSubscriptionRegisterManager diffusionSubscriptionRegisterManager;
    private final DiffusionSubscriber diffusionSubscriber;
    private final PublisherDelegate publisher;
    private final StreamFromRemoteConfig streamFromRemoteConfig;
    private final StateHandler stateHandler;
    private final RemoteSubscriberMetricsService remoteSubscriberMetricsService;
    private final String serviceName;
    private final String topicMappingFunction;
    /**
     * Volatile so that a value written by setStarted is visible to resume on whichever thread
     * calls it.
     */
    private volatile boolean started;

    public StreamerFromRemote(DiffusionClientManager diffusionClientManager,
                              DiffusionSubscriptionRegisterManager diffusionSubscriptionRegisterManager,
                              DiffusionSubscriber diffusionSubscriber,
                              PublisherDelegate publisher,
                              StreamFromRemoteConfig streamFromRemoteConfig,
                              StateHandler stateHandler,
                              RemoteSubscriberMetricsService remoteSubscriberMetricsService,
                              String serviceName) {
        this.diffusionClientManager = diffusionClientManager;
        this.diffusionSubscriptionRegisterManager = diffusionSubscriptionRegisterManager;
        this.diffusionSubscriber = diffusionSubscriber;
        this.publisher = publisher;
        this.streamFromRemoteConfig = streamFromRemoteConfig;
        this.stateHandler = stateHandler;
        this.remoteSubscriberMetricsService = remoteSubscriberMetricsService;
        this.serviceName = serviceName;

        // Read once here, so every later path mapping uses this configured function.
        topicMappingFunction = streamFromRemoteConfig.getTopicMappingFunction();
    }

    @Override
    public CompletableFuture<?> start() {
        // On failure the status is reported RED. The returned future still completes
        // exceptionally, because whenComplete passes the original outcome through. Nothing here
        // sets started.
        return diffusionClientManager
            .initializeClient(streamFromRemoteConfig.getDiffusionConfig())
            .whenComplete((res, ex) -> {
                if (ex != null) {
                    stateHandler.reportStatus(
                        StateHandler.Status.RED,
                        "Diffusion session initialization",
                        "Failed to establish session with the remote Diffusion server");
                }
            });
    }

    @Override
    public CompletableFuture<?> pause(ServiceHandler.PauseReason reason) {
        return diffusionSubscriber.pause(reason);
    }

    @Override
    public CompletableFuture<?> resume(ServiceHandler.ResumeReason reason) {
        // A streamer not marked started is started from scratch rather than resumed, so the remote
        // session is opened first.
        if (!started) {
            return this.start();
        }
        return diffusionSubscriber.resume(reason);
    }

    @Override
    public CompletableFuture<?> stop() {
        // The cleanup steps run whether or not the subscriber cleanup failed. They release the
        // register and client entries held for this instance and remove its meters. Any failure
        // still reaches the caller through the returned future.
        return diffusionSubscriber
            .cleanup()
            .whenComplete((res, ex) -> {
                final DiffusionConfig diffusionConfig = streamFromRemoteConfig.getDiffusionConfig();
                diffusionSubscriptionRegisterManager.cleanup(diffusionConfig, this);
                diffusionClientManager.cleanup(diffusionConfig, this);

                remoteSubscriberMetricsService.removeMeters();
            });
    }

    @Override
    public SourceHandler.SourceServiceProperties getSourceServiceProperties() throws InvalidConfigurationException {
        return DiffusionGatewayFramework.newSourceServicePropertiesBuilder()
            .updateMode(streamFromRemoteConfig.getUpdateMode())
            .build();
    }

    @Override
    public void onValue(String sourcePath,
                        TopicSpecification specification,
                        Object oldValue,
                        Object newValue) {
        // computeIfAbsent covers a value that arrives before onSubscription has cached the path.
        // The first update on a source path computes and stores its mapping, and later updates
        // reuse it.
        final String targetPath = mappedTargetTopics.computeIfAbsent(sourcePath, x -> getMappedTopicPath(sourcePath));
        remoteSubscriberMetricsService.incrementRemoteTopicUpdatesTotalCounter(sourcePath, targetPath);

        // A synchronous conversion failure arrives as PayloadConversionException and is logged
        // here, while an asynchronous publish failure is logged in the completion handler, and
        // neither is rethrown to the stream. An UnsupportedOperationException raised while
        // computing properties for a RECORD_V2 specification is not caught and leaves this method.
        try {
            publisher
                .publish(
                    sourcePath, targetPath, newValue,
                    mappedTopicProperties.computeIfAbsent(specification, x -> getFinalTopicProperties(specification)))
                .whenComplete((result, ex) -> {
                    if (ex == null) {
                        LOG.trace("Published from remote topic {} to local topic {}", sourcePath, targetPath);
                    } else {
                        LOG.error(
                            "Failed to publish from {} remote topic to {} localTopic",
                            sourcePath,
                            targetPath,
                            ex);
                    }
                });
        } catch (PayloadConversionException ex) {
            LOG.error("Failed to convert data", ex);
        }
    }

    @Override
    public void onSubscription(String topicPath,
                               TopicSpecification specification) {
        LOG.debug("Subscribed to {} topic with {} topic specification", topicPath, specification);

        // Both caches are filled with put, which replaces any entry computed earlier, so later
        // values find their mapping ready.
        mappedTargetTopics.put(topicPath, getMappedTopicPath(topicPath));
        mappedTopicProperties.put(specification, getFinalTopicProperties(specification));

        remoteSubscriberMetricsService.setSubscribed(topicPath);
    }

    @Override
    public void onUnsubscription(String topicPath,
                                 TopicSpecification specification,
                                 Topics.UnsubscribeReason reason) {
        LOG.debug("Unsubscribed from {} topic with {} topic specification due to {}", topicPath, specification, reason);

        String mappedTargetTopic = mappedTargetTopics.get(topicPath);

        // When no path is cached, for example after onClose emptied the caches, the mapping is
        // recomputed so the right local topic can still be removed.
        if (mappedTargetTopic == null) {
            mappedTargetTopic = getMappedTopicPath(topicPath);
        }

        // The local topic is removed only when removeStaleTopic is set and the reason is not
        // REQUESTED. With a REQUESTED reason, or with removal switched off, an already completed
        // future is used and the caches are cleared at once.
        final CompletableFuture<?> targetTopicRemovalCf =
            streamFromRemoteConfig.getRemoveStaleTopic() &&
                !Topics.UnsubscribeReason.REQUESTED.equals(reason) ?
                removeTargetTopic(topicPath, mappedTargetTopic) :
                CompletableFuture.completedFuture(null);

        // The caches and the subscribed metric are cleared after the removal attempt, whether or
        // not it failed. Removing by specification also drops the entry shared with any other
        // topic of equal specification, and onValue recomputes that entry later.
        targetTopicRemovalCf.whenComplete((result, ex) -> {
            mappedTargetTopics.remove(topicPath);
            mappedTopicProperties.remove(specification);

            remoteSubscriberMetricsService.setUnsubscribed(topicPath);
        });
    }

    @Override
    public void onClose() {
        LOG.debug("Value stream associated with {} service is closed", serviceName);

        // When the stream closes both caches are emptied, and later values or unsubscriptions
        // recompute mappings as needed.
        mappedTargetTopics.clear();
        mappedTopicProperties.clear();
    }

    @Override
    public void onError(ErrorReason errorReason) {
        // Only logs the event: the error reason is not recorded and no status is reported.
        LOG.debug("Error occurred in value stream associated with {} service", serviceName);
    }

    @Override
    public void reportStatus(StateHandler.Status status, String title, String description) {
        stateHandler.reportStatus(status, title, description);
    }

    final DiffusionSubscriber getDiffusionSubscriber() {
        return diffusionSubscriber;
    }

    final CompletableFuture<?> addMissingTopicHandler(
        String triggerBranch,
        MissingTopicNotificationHandler missingTopicNotificationHandler) {
        return publisher.addMissingTopicHandler(triggerBranch, missingTopicNotificationHandler);
    }

    final void setStarted(boolean isStarted) {
        started = isStarted;
    }

    /**
     * Returns true only when both caches hold exactly the expected values. A missing entry
     * compares unequal, so it gives false.
     */
    boolean mappedCachesArePresent(String topicPath, String expectedTopicPath, TopicSpecification topicSpecification,
                                   TopicProperties expectedTopicProperties) {
        return expectedTopicPath.equals(mappedTargetTopics.get(topicPath)) &&
            expectedTopicProperties.equals(mappedTopicProperties.get(topicSpecification));
    }

    boolean isStarted() {
        return started;
    }

    private String getMappedTopicPath(String topicPath) {
        return DiffusionGatewayFramework.mapDiffusionTopic(topicPath, topicMappingFunction);
    }

    /**
     * Without replicateTopicType, the configured properties are used unchanged for every source.
     * With it, the local topic type follows the source's type.
     */
    private TopicProperties getFinalTopicProperties(TopicSpecification sourceSpecification) {
        final TopicProperties configuredTopicProperties = publisher.getConfiguredTopicProperties();
        final boolean replicateTopicType = streamFromRemoteConfig.getReplicateTopicType();

        if (!replicateTopicType) {
            return configuredTopicProperties;
        }

        final TopicType sourceTopicType = sourceSpecification.getType();

        // For time series sources, the gateway type comes from the event value type property,
        // upper-cased before valueOf. If the configured properties are not already time series,
        // time series is switched on and both ranges are copied from the source; otherwise the
        // configured ranges stay.
        if (TopicType.TIME_SERIES.equals(sourceTopicType)) {
            final Map<String, String> sourceProperties = sourceSpecification.getProperties();
            if (configuredTopicProperties.isTimeSeries()) {
                return configuredTopicProperties
                    .withTopicType(com.pridelia.gateway.framework.TopicType.valueOf(sourceProperties.get("TIME_SERIES_EVENT_VALUE_TYPE").toUpperCase()));
            } else {
                return configuredTopicProperties
                    .withTimeSeries(true)
                    .withTopicType(com.pridelia.gateway.framework.TopicType.valueOf(sourceProperties.get("TIME_SERIES_EVENT_VALUE_TYPE").toUpperCase()))
                    .withTimeSeriesRetainedRange(sourceProperties.get("TIME_SERIES_RETAINED_RANGE"))
                    .withTimeSeriesSubscriptionRange(sourceProperties.get("TIME_SERIES_SUBSCRIPTION_RANGE"));
            }
        } else if (TopicType.RECORD_V2.equals(sourceTopicType)) {
            // Thrown rather than mapped, so it propagates out of onSubscription and onValue, which
            // compute properties through this method.
            throw new UnsupportedOperationException("RecordV2 topic is not supported");
        } else {
            // Other types are mapped by enum constant name. A Diffusion type with no gateway
            // constant of the same name makes valueOf throw IllegalArgumentException.
            return configuredTopicProperties.withTopicType(com.pridelia.gateway.framework.TopicType.valueOf(sourceTopicType.name()));
        }
    }

    /**
     * Logs success at info level and failure at warn level. The returned future keeps the
     * removal's outcome, which onUnsubscription uses only to know when to clear the caches.
     */
    private CompletableFuture<?> removeTargetTopic(String sourceTopic, String mappedTargetTopic) {
        return publisher
            .remove(mappedTargetTopic)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.warn(
                        "Failed to remove target topic '{}' in local server " +
                            "mapped from source topic '{}' in remote server for service '{}'",
                        mappedTargetTopic,
                        sourceTopic,
                        serviceName,
                        ex);
                } else {
                    LOG.info(
                        "Removed target topic '{}' in local server mapped from source topic '{}' in remote server " +
                            "for service '{}' as source topic is unsubscribed",
                        mappedTargetTopic,
                        sourceTopic,
                        serviceName);
                }
            });
    }

}
