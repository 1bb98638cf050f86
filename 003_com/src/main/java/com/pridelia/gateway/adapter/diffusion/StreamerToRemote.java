package com.pridelia.gateway.adapter.diffusion;

import com.pridelia.gateway.adapter.diffusion.client.DiffusionClientManager;
import com.pridelia.gateway.adapter.diffusion.config.StreamToRemoteConfig;
import com.pridelia.gateway.adapter.diffusion.publisher.DiffusionTopicPublisher;
import com.pridelia.gateway.config.model.latest.DiffusionConfig;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.Subscriber;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.SelfCleaningMap;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;


import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class that listens to updates from local data server and pass these updates to remote server for publishing to
 * mapped target topics.
 *
 */
@NotThreadSafe
public class StreamerToRemote implements StatusReporterServiceHandler, SinkHandler<Object> {
    private static final Logger LOG = LoggerFactory.getLogger(StreamerToRemote.class);

    private final DiffusionClientManager diffusionClientManager;
    private final DiffusionTopicPublisher diffusionTopicPublisher;
    private final Subscriber subscriber;
    private final StateHandler stateHandler;
    private final String topicMappingFunction;
    private final DiffusionConfig diffusionConfig;
    private final UpdateDetailsProvider updateDetailsProvider;
    private final boolean removeStaleTopic;
    private final String serviceName;

    private final Map<String, String> mappedTargetTopics = Collections.synchronizedMap(new SelfCleaningMap<>());

    /**
     * Constructor.
     *
     * @param diffusionClientManager the Diffusion client manager
     * @param diffusionTopicPublisher the Diffusion topic publisher
     * @param subscriber the gateway subscriber
     * @param stateHandler the state handler
     * @param streamToRemoteConfig the streamer-to-remote configuration
     * @param updateDetailsProvider the update details provider
     * @param serviceName the service name
     */
    public StreamerToRemote(
        final DiffusionClientManager diffusionClientManager,
        final DiffusionTopicPublisher diffusionTopicPublisher,
        final Subscriber subscriber,
        final StateHandler stateHandler,
        final StreamToRemoteConfig streamToRemoteConfig,
        final UpdateDetailsProvider updateDetailsProvider,
        final String serviceName) {

        this.diffusionClientManager = diffusionClientManager;
        this.diffusionTopicPublisher = diffusionTopicPublisher;
        this.subscriber = subscriber;
        this.stateHandler = stateHandler;
        this.topicMappingFunction = streamToRemoteConfig.getTopicMappingFunction();
        this.diffusionConfig = streamToRemoteConfig.getDiffusionConfig();
        this.updateDetailsProvider = updateDetailsProvider;
        this.removeStaleTopic = streamToRemoteConfig.getRemoveStaleTopic();
        this.serviceName = serviceName;
    }

    @Override
    public CompletableFuture<?> start() {
        // Create session and start publishing.
        return diffusionClientManager.initializeClient(diffusionConfig)
            .whenComplete((res, ex) -> {
                if (ex != null) {
                    stateHandler.reportStatus(
                        StateHandler.Status.RED,
                        "Diffusion session initialization",
                        "Failed to establish session to the remote Diffusion server");
                }
            });
    }

    @Override
    public CompletableFuture<?> update(final String path, final Object value, final TopicProperties topicProperties) {
        LOG.trace("Received {} from {}", value, path);

        final String finalPath = mappedTargetTopics
            .computeIfAbsent(path, x -> DiffusionGatewayFramework.mapDiffusionTopic(path, topicMappingFunction));

        TopicType topicType = updateDetailsProvider.getTopicType(topicProperties);
        TopicSpecification topicSpecification = updateDetailsProvider.getTopicSpecification(topicProperties);

        try {
            diffusionTopicPublisher.publish(
                finalPath,
                updateDetailsProvider.getValueToPublish(topicType, value),
                topicType.getDataType(),
                topicSpecification
            ).whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error(
                        "Failed to publish update from topic '{}' of local server to '{}' in remote server for " +
                            "service '{}'",
                        path,
                        finalPath,
                        serviceName);
                }
            });
        } catch (PayloadConversionException ex) {
            LOG.error(
                "Failed to convert data to {} type for service '{}'", topicType, serviceName, ex);
        }

        return CompletableFuture.completedFuture(null);
    }

    @Override
    public SinkHandler.SinkServiceProperties getSinkServiceProperties() throws InvalidConfigurationException {
        return createSinkServicePropertiesBuilder()
            .build();
    }

    @Override
    public CompletableFuture<?> onUnsubscription(
        String topicPath,
        TopicProperties topicProperties,
        SinkHandler.UnsubscriptionReason reason) {

        String mappedTargetTopic = mappedTargetTopics.get(topicPath);
        if (mappedTargetTopic == null) {
            mappedTargetTopic = DiffusionGatewayFramework.mapDiffusionTopic(topicPath, topicMappingFunction);
        }

        CompletableFuture<?> targetTopicRemovalCf = removeStaleTopic &&
            !SinkHandler.UnsubscriptionReason.FRAMEWORK.equals(reason)
            ? removeTargetTopic(topicPath, mappedTargetTopic)
            : CompletableFuture.completedFuture(null);

        return targetTopicRemovalCf.whenComplete((result, ex) -> {
            mappedTargetTopics.remove(topicPath);
        });
    }

    @Override
    public Class<Object> valueType() {
        return Object.class;
    }

    @Override
    public CompletableFuture<?> pause(ServiceHandler.PauseReason reason) {
        return diffusionTopicPublisher.checkAndRemoveCreatedTopics(reason);
    }

    @Override
    public CompletableFuture<?> resume(ServiceHandler.ResumeReason reason) {
        clearCache();
        return subscriber.subscribe();
    }

    protected final void clearCache() {
        diffusionTopicPublisher.clearCache();
    }

    @Override
    public CompletableFuture<?> stop() {
        return diffusionTopicPublisher.cleanUp()
            .whenComplete((result, ex) -> diffusionClientManager.cleanup(diffusionConfig, this));
    }

    @Override
    public void reportStatus(final StateHandler.Status status, final String title, final String description) {
        stateHandler.reportStatus(status, title, description);
    }

    protected SinkHandler.SinkServiceProperties.Builder createSinkServicePropertiesBuilder()
        throws InvalidConfigurationException {
        return updateDetailsProvider.createSinkServicePropertiesBuilder();
    }

    int getMappedTopicsCount() {
        return mappedTargetTopics.size();
    }

    @Generated
    boolean hasExpectedDependencies(
        Class<?> publisherClazz,
        Class<?> retryHandlerClazz,
        Class<?> updatePublisherClazz,
        Class<?> updateDetailsProviderClazz) {

        return diffusionTopicPublisher.getClass().equals(publisherClazz) &&
            diffusionTopicPublisher.hasExpectedClasses(retryHandlerClazz, updatePublisherClazz) &&
            updateDetailsProvider.getClass().equals(updateDetailsProviderClazz);
    }

    private CompletableFuture<?> removeTargetTopic(String sourceTopic, String mappedTargetTopic) {
        return diffusionTopicPublisher.removeTopic(mappedTargetTopic)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.warn(
                        "Failed to remove target topic '{}' in local server mapped from source topic '{}' in " +
                            "remote server for service '{}'",
                        mappedTargetTopic,
                        sourceTopic,
                        serviceName,
                        ex);
                    return;
                }

                LOG.info(
                    "Removed target topic '{}' in local server mapped from source topic '{}' in remote server for " +
                        "service '{}' as source topic is unsubscribed",
                    mappedTargetTopic,
                    sourceTopic,
                    serviceName);
            });
    }
}
