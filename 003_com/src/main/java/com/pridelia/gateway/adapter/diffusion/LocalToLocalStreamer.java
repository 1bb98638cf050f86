/*
 * Relays updates between topics on the same local server. Each update on a source path is sent
 * through the publisher delegate to a target path computed by the configured mapping function,
 * with target topic properties derived from the source's. Two caches, one from source path to
 * target path and one from source properties to final properties, are filled lazily by update.
 * They are cleared by onUnsubscription once any stale-topic removal has settled. update returns an
 * already completed future without waiting for the publish, so publish failures only reach the
 * log. The sink subscribes automatically, and pause and resume do nothing.
 */
package com.pridelia.gateway.adapter.diffusion;

import static java.util.concurrent.CompletableFuture.completedFuture;

import com.pridelia.gateway.adapter.diffusion.config.LocalToLocalConfig;
import com.pridelia.gateway.adapter.diffusion.publisher.PublisherDelegate;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.HybridHandler;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.SelfCleaningMap;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link HybridHandler} implementation for the 'LOCAL_TO_LOCAL' service type.
 * It implements a simple publisher service that takes updates from any subscribed
 * source topic in the local Diffusion server and publishes them to the topic given
 * by the mapping function.
 */
@NotThreadSafe
public class LocalToLocalStreamer implements HybridHandler<Object> {

    private final static Logger LOG =
        LoggerFactory.getLogger(LocalToLocalStreamer.class);

    private final String topicMappingFunction;
    /**
     * When true, the target takes its topic type, and possibly its time-series settings, from the
     * source topic; when false, the publisher's configured properties are used unchanged.
     */
    private final boolean replicateTopicType;
    private final PublisherDelegate publisher;
    /**
     * When true, unsubscribing from a source topic for any reason other than FRAMEWORK also
     * removes its mapped target topic.
     */
    private final boolean removeStaleTopic;
    private final String serviceName;

    // Cache of the target topic path for each source topic path
    private final Map<String, String> mappedTargetTopics = Collections.synchronizedMap(new SelfCleaningMap<>());
    // Cache of the final topic properties for each source topic properties
    private final Map<TopicProperties, TopicProperties> mappedTopicProperties =
        Collections.synchronizedMap(new SelfCleaningMap<>());

    /**
     * Constructor.
     *
     * @param localToLocalConfig config for the service
     * @param publisher          publisher of messages
     * @param serviceName        service name
     */
    public LocalToLocalStreamer(final LocalToLocalConfig localToLocalConfig,
                                final PublisherDelegate publisher,
                                final String serviceName) {
        this.topicMappingFunction = localToLocalConfig.getTopicMappingFunction();
        this.replicateTopicType = localToLocalConfig.getReplicateTopicType();
        this.publisher = publisher;
        this.removeStaleTopic = localToLocalConfig.getRemoveStaleTopic();
        this.serviceName = serviceName;
    }

    @Override
    public final CompletableFuture<?> update(final String sourcePath,
                                             final Object value,
                                             final TopicProperties sourceTopicProperties) {
        // The mapping function runs only when no target is cached for this path; later updates
        // reuse the cached target until onUnsubscription clears it.
        final String targetPath =
            mappedTargetTopics.computeIfAbsent(
                sourcePath, x -> DiffusionGatewayFramework.mapDiffusionTopic(sourcePath, topicMappingFunction));

        // If the mapping function maps a topic onto itself the result would be an infinite loop of messages,
        // so log a warning and ignore the update.
        if (sourcePath.equals(targetPath)) {
            LOG.warn(
                "Source topic `{}` maps to target topic `{}` with mapping function `{}`, therefore ignoring the update.",
                sourcePath,
                targetPath,
                topicMappingFunction);
            // This is the same kind of completed future as the normal path returns, so callers
            // can't tell a skipped update from a published one.
            return completedFuture(null);
        } else {
            try {
                // Final properties are looked up by the source's TopicProperties, so source topics
                // with equal properties share one computed entry.
                publisher.publish(
                    sourcePath,
                    targetPath,
                    value,
                    mappedTopicProperties.computeIfAbsent(
                        sourceTopicProperties, x -> getFinalTopicProperties(sourceTopicProperties)))
                    .whenComplete((result, ex) -> {
                        // The returned future is not chained to this callback, so a publish
                        // failure is only logged and never reaches the caller.
                        if (ex != null) {
                            // Only log an error when the message can't be published to the target topic
                            LOG.error(
                                "Failed to publish from topic '{}' to topic '{}' in local server for service '{}'",
                                sourcePath,
                                targetPath,
                                serviceName,
                                ex);
                        }
                    });
            } catch (final PayloadConversionException ex) {
                // A value the publisher can't convert is logged and dropped, and the update still
                // completes normally.
                LOG.error("Failed to convert data for service '{}'", serviceName, ex);
            }
        }

        return completedFuture(null);
    }

    @Override
    public CompletableFuture<?> onUnsubscription(
        final String topicPath,
        final TopicProperties topicProperties,
        final SinkHandler.UnsubscriptionReason reason) {

        // Uses the cached target if update ran for this path; otherwise it recomputes the target
        // with the same mapping function, so removal addresses the same path that updates used.
        String mappedTargetTopic = mappedTargetTopics.get(topicPath);
        // mapped target topic path may not be cached.
        if (mappedTargetTopic == null) {
            mappedTargetTopic = DiffusionGatewayFramework.mapDiffusionTopic(topicPath, topicMappingFunction);
        }
        // Removal is skipped when removeStaleTopic is off or the framework itself caused the
        // unsubscription; a completed future is used instead, so the cache clearing below still
        // runs.
        final CompletableFuture<?> targetTopicRemovalCf =
            removeStaleTopic && !SinkHandler.UnsubscriptionReason.FRAMEWORK.equals(reason)
            ? removeTargetTopic(topicPath, mappedTargetTopic)
            : completedFuture(null);
        // whenComplete clears the caches whether removal succeeded or failed, while the returned
        // future still carries any removal failure to the caller.
        return targetTopicRemovalCf.whenComplete((result, ex) -> {
            // Clear the cached mappings for the unsubscribed topic.
            mappedTargetTopics.remove(topicPath);
            // Removing by properties can drop an entry shared with other subscribed sources; their
            // next update simply recomputes it.
            mappedTopicProperties.remove(topicProperties);
        });
    }

    @Override
    public final Class<Object> valueType() {
        return Object.class;
    }

    @Override
    public final CompletableFuture<?> pause(final ServiceHandler.PauseReason reason) {
        return completedFuture(null);
    }

    @Override
    public final CompletableFuture<?> resume(final ServiceHandler.ResumeReason reason) {
        return completedFuture(null);
    }

    @Override
    public SinkHandler.SinkServiceProperties getSinkServiceProperties() throws InvalidConfigurationException {
        // The base service subscribes to topics automatically; OnDemandLocalToLocalStreamer
        // overrides this with autoSubscribe false.
        return DiffusionGatewayFramework.newSinkServicePropertiesBuilder()
            .autoSubscribe(true)
            .build();
    }

    final CompletableFuture<?> addMissingTopicHandler(
        final String triggerBranch,
        final MissingTopicNotificationHandler missingTopicNotificationHandler) {

        // Package-visible so the on-demand subclass can register its handler through the same
        // publisher delegate in start.
        return publisher.addMissingTopicHandler(triggerBranch, missingTopicNotificationHandler);
    }

    private TopicProperties getFinalTopicProperties(final TopicProperties sourceTopicProperties) {
        final TopicProperties configuredTopicProperties = publisher.getConfiguredTopicProperties();
        // Without replication, every target uses the publisher's configured properties as they
        // are.
        if (!replicateTopicType) {
            return configuredTopicProperties;
        }

        final TopicType sourceTopicType = sourceTopicProperties.getTopicType();
        // A configured time-series setting keeps its own ranges; only the topic type is taken from
        // the source.
        if (configuredTopicProperties.isTimeSeries()) {
            return configuredTopicProperties.withTopicType(sourceTopicType);
        } else {
            // A plain configured topic becomes time series when the source is one, copying the
            // source's retained and subscription ranges along with its type.
            if (sourceTopicProperties.isTimeSeries()) {
                return configuredTopicProperties
                    .withTimeSeries(true)
                    .withTopicType(sourceTopicType)
                    .withTimeSeriesRetainedRange(sourceTopicProperties.getTimeSeriesRetainedRange())
                    .withTimeSeriesSubscriptionRange(sourceTopicProperties.getTimeSeriesSubscriptionRange());
            } else {
                // Neither side is time series, so only the topic type is replicated.
                return configuredTopicProperties.withTopicType(sourceTopicType);
            }
        }
    }

    private CompletableFuture<?> removeTargetTopic(final String sourceTopic, final String mappedTargetTopic) {

        // A failure is logged at warn and a success at info; the returned future still completes
        // with any failure.
        return publisher.remove(mappedTargetTopic).whenComplete((result, ex) -> {
            if (ex != null) {
                LOG.warn("Failed to remove target topic '{}' mapped from " +
                            "source topic '{}' in the local server for service '{}'",
                         mappedTargetTopic,
                         sourceTopic,
                         serviceName,
                         ex);
            } else {
                LOG.info("Removed target topic '{}' mapped from " +
                            "source topic '{}' in the local server for service '{}' as source topic is unsubscribed",
                         mappedTargetTopic,
                         sourceTopic,
                         serviceName);
            }
        });
    }

    /**
     * True only if both caches hold exactly the given target path and target properties; calling
     * equals on the expected values makes a missing entry yield false.
     */
    boolean mappedCachesArePresent(final String sourceTopicPath,
                                            final String targetTopicPath,
                                            final TopicProperties sourceTopicProperties,
                                            final TopicProperties targetTopicProperties) {
        return targetTopicPath.equals(mappedTargetTopics.get(sourceTopicPath)) &&
            targetTopicProperties.equals(mappedTopicProperties.get(sourceTopicProperties));
    }

    /**
     * True only when neither cache has an entry for the source path or the source properties, for
     * example after onUnsubscription has cleared them.
     */
    boolean mappedCachesAreAbsent(final String sourceTopicPath,
                                 final TopicProperties sourceTopicProperties) {
        return !mappedTargetTopics.containsKey(sourceTopicPath) &&
            !mappedTopicProperties.containsKey(sourceTopicProperties);
    }

}
