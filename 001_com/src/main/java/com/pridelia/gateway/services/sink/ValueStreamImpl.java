/*
 * Receives topic values from Diffusion for one sink service, converts each value and hands it to
 * the update queue publisher. Each subscription is checked once, when it starts: a payload
 * converter is picked for it and tested against the topic's data type and the sink handler's value
 * type. A topic that passes both checks is stored in a path-keyed map, and onValue reads only that
 * map. The sink handler hears about subscription and unsubscription on a separate async task, so
 * its failures never reach the stream. Pause state is read on every update, and meter counters
 * track lifecycle events.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.TopicUtils;
import com.pridelia.gateway.converters.NonParameterisedConverterFactory;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.metrics.sink.SinkMeter;
import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Diffusion {@link Topics.ValueStream} implementation.
 *
 * @param <I> type of the value received from the topic
 */
@ThreadSafe
public final class ValueStreamImpl<I> implements Topics.ValueStream<I> {

    private static final Logger LOG = LoggerFactory.getLogger(ValueStreamImpl.class);
    private final SinkUpdateQueuesPublisher updateQueuesHandler;
    /**
     * May be null. When it is, each subscription gets a converter from the non-parameterised
     * factory chosen by its topic type.
     */
    private final InternalPayloadConverter<?, ?> defaultPayloadConverter;
    private final StateHandler stateHandler;
    /**
     * Each chosen converter's output type must be assignable to this class, or the topic is not
     * registered.
     */
    private final Class<?> sinkHandlerValueType;
    private final AutoUnsubscriber autoUnsubscriber;
    private final SinkHandler<?> sinkHandler;
    private final SinkMeter sinkMeter;
    private final String serviceName;
    /**
     * Keyed by topic path, so removing one topic leaves the entries of topics with the same
     * specification in place. Not size-bounded: an entry lives until its topic is unsubscribed.
     */
    private final Map<String, SinkUpdateMetadata> pathToUpdateMetadata = new ConcurrentHashMap<>();

    public ValueStreamImpl(
        SinkUpdateQueuesPublisher updateQueuesHandler,
        InternalPayloadConverter<?, ?> defaultPayloadConverter,
        StateHandler stateHandler,
        Class<?> sinkHandlerValueType,
        AutoUnsubscriber autoUnsubscriber,
        SinkHandler<?> sinkHandler,
        SinkMeter sinkMeter,
        String serviceName) {

        this.updateQueuesHandler = updateQueuesHandler;
        this.defaultPayloadConverter = defaultPayloadConverter;
        this.stateHandler = stateHandler;
        this.sinkHandlerValueType = sinkHandlerValueType;
        this.autoUnsubscriber = autoUnsubscriber;
        this.sinkHandler = sinkHandler;
        this.sinkMeter = sinkMeter;
        this.serviceName = serviceName;
    }

    @Override
    public void onValue(
        final String topicPath,
        TopicSpecification specification,
        I oldValue,
        I newValue) {

        // The pause check runs before the metadata lookup. Updates that arrive while paused are
        // dropped, not queued, and an unregistered topic is not unsubscribed until the service
        // runs again.
        if (ServiceState.PAUSED.equals(stateHandler.getState())) {
            LOG.debug("Service is in paused state. Hence, ignoring update from {} path", topicPath);
            return;
        }

        LOG.trace("Received update from Diffusion topic {} with value: {} for {}", topicPath, newValue, serviceName);
        SinkUpdateMetadata sinkUpdateMetadata = pathToUpdateMetadata.get(topicPath);

        // No metadata means onSubscription rejected this topic as incompatible (or it was already
        // removed), so the topic is unsubscribed instead of being skipped on every later update.
        if (sinkUpdateMetadata == null) {
            LOG.debug("Un-subscribing from {} so that no further updates are received.", topicPath);
            autoUnsubscriber.unsubscribe(topicPath);
            return;
        }

        Object convertedValue;
        try {
            // Uses the converter fixed for this path when the subscription was accepted, not the
            // default converter as it is now.
            convertedValue = sinkUpdateMetadata.getPayloadConverter().convert(newValue);
        }
        catch (Exception ex) {
            // Only this update is lost; the topic stays subscribed and later updates are still
            // converted.
            LOG.error("Failed to convert value received from {}", topicPath, ex);
            return;
        }

        // The published update carries the topic properties captured at subscription, not ones
        // derived from this call's specification.
        updateQueuesHandler.publish(new SinkUpdate(topicPath, convertedValue, sinkUpdateMetadata.getTopicProperties()));
    }

    @Override
    public void onSubscription(String topicPath, TopicSpecification specification) {
        // Counts every subscription, including ones rejected below as incompatible.
        sinkMeter.incrementSubscribedTopicsCounter();
        TopicProperties topicProperties = TopicUtils.createTopicProperties(specification);

        // The handler is notified before the compatibility checks, so it also hears about topics
        // whose updates will be ignored. Failures of its returned future are logged by
        // whenComplete; exceptions thrown while calling it are logged by invokeSinkHandler.
        invokeSinkHandler(() -> sinkHandler.onSubscription(topicPath, topicProperties)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Error occurred in SinkHandler on subscription to topic '{}' in service '{}'",
                        topicPath, serviceName, ex);
                }
            }), "topic subscription");

        TopicType topicType = topicProperties.getTopicType();
        InternalPayloadConverter<?, ?> payloadConverterToUse;
        if (defaultPayloadConverter != null) {
            Class<?> converterInputType = defaultPayloadConverter.getInputType();
            Class<?> topicTypeDataType = topicType.getDataType();
            // isAssignableFrom passes when the topic's data type is the converter's input type or
            // a subtype of it. For example, an input type of Object accepts String data, but an
            // input type of String rejects Object data.
            if (!converterInputType.isAssignableFrom(topicTypeDataType)) {
                LOG.warn("Configured payload converter expects input data of {} type. However, subscription for {} " +
                    "will receive data of {} type. Hence, updates in '{}' service for this subscription with {} " +
                    "specification will be ignored.", converterInputType, topicPath, topicTypeDataType, serviceName,
                    specification);
                // Returning without putting metadata is what makes onValue unsubscribe this topic
                // on its first update.
                return;
            }

            payloadConverterToUse = defaultPayloadConverter;
        }
        else {
            payloadConverterToUse =
                NonParameterisedConverterFactory.getConverterToConvertFromDiffusionTopic(topicType);
        }

        Class<?> outputType = payloadConverterToUse.getOutputType();
        // The chosen converter's output must be assignable to the sink handler's value type;
        // otherwise the topic is left unregistered with the same effect.
        if (!sinkHandlerValueType.isAssignableFrom(outputType)) {
            LOG.warn("'{}' sink handler expects a value of type {}, but received update for this subscription will " +
                    "be converted to {} type. Hence, updates for {} this subscription with {} specification will be " +
                    "ignored.", serviceName, sinkHandlerValueType, outputType, topicPath, specification);
            return;
        }

        // A second subscription to the same path overwrites the earlier entry with the new
        // properties and converter.
        pathToUpdateMetadata.put(topicPath, new SinkUpdateMetadata(topicProperties, payloadConverterToUse));
        LOG.debug("Subscribed to topic '{}' with specification {}, for service '{}'", topicPath, specification,
            serviceName);
    }

    @Override
    public void onUnsubscription(String topicPath, TopicSpecification specification,
        Topics.UnsubscribeReason reason) {
        sinkMeter.incrementUnsubscribedTopicsCounter();
        // Removing the entry before notifying the handler means a late update for this path
        // triggers an unsubscribe instead of being published.
        pathToUpdateMetadata.remove(topicPath);
        LOG.debug("UnSubscribed from topic '{}' with specification {} because of {} for service '{}'", topicPath,
            specification, reason, serviceName);
        // The reason is mapped inside the supplier, so an unmapped reason is logged from the async
        // task.
        invokeSinkHandler(
            () -> sinkHandler.onUnsubscription(topicPath,
                    TopicUtils.createTopicProperties(specification),
                    mapUnsubscriptionReason(topicPath, reason))
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOG.error("Error occurred in SinkHandler on unsubscription from topic '{}' in service '{}'",
                            topicPath, serviceName, ex);
                    }
                }), "topic unsubscription");
    }

    @Override
    public void onClose() {
        sinkMeter.incrementSubscriptionClosedCounter();
        LOG.debug("Closed topic subscription for service '{}'", serviceName);
    }

    @Override
    public void onError(ErrorReason errorReason) {
        sinkMeter.incrementSubscriptionErrorCounter();
        LOG.error("Diffusion topic subscription error occurred with errorCode: {} for service '{}'", errorReason,
            serviceName);
    }

    /**
     * Package-private accessor returning null when the topic path is not registered.
     */
    SinkUpdateMetadata getSinkUpdateMetadata(String topicPath) {
        // Lets package code see whether a topic was accepted, and with which converter.
        return pathToUpdateMetadata.get(topicPath);
    }

    /**
     * Per-topic pairing of the topic properties and the converter chosen for it.
     */
    static class SinkUpdateMetadata {

        /**
         * Properties and converter are both fixed at subscription time and never replaced for the
         * life of the entry.
         */
        private final TopicProperties topicProperties;
        private final InternalPayloadConverter<?, ?> payloadConverter;

        SinkUpdateMetadata(TopicProperties topicProperties, InternalPayloadConverter<?, ?> payloadConverter) {
            this.topicProperties = topicProperties;
            this.payloadConverter = payloadConverter;
        }

        TopicProperties getTopicProperties() {
            return topicProperties;
        }

        InternalPayloadConverter<?, ?> getPayloadConverter() {
            return payloadConverter;
        }
    }

    /**
     * Runs the supplier with CompletableFuture.runAsync on the common pool and returns at once, so
     * handler callbacks are not ordered against the stream's own work. The supplier's result is
     * discarded; only exceptions thrown synchronously are caught here, and callers attach
     * whenComplete for asynchronous failures.
     */
    private void invokeSinkHandler(Supplier<?> method, String operationName) {
        CompletableFuture.runAsync(() -> {
            try {
                method.get();
            }
            catch (Exception ex) {
                LOG.error("Error occurred in SinkHandler for service '{}' during '{}'", serviceName, operationName, ex);
            }
        });
    }

    private SinkHandler.UnsubscriptionReason mapUnsubscriptionReason(String topicPath, Topics.UnsubscribeReason reason) {
        // REQUESTED maps to FRAMEWORK and REMOVAL to REMOVAL. Any other reason becomes OTHER, and
        // its original value is logged at info since the mapping loses it.
        switch (reason) {
            case REQUESTED:
                return SinkHandler.UnsubscriptionReason.FRAMEWORK;
            case REMOVAL:
                return SinkHandler.UnsubscriptionReason.REMOVAL;
            default:
                LOG.info("Unsubscribed from '{}' due to '{}' for service '{}'", topicPath, reason, serviceName);
                return SinkHandler.UnsubscriptionReason.OTHER;
        }
    }
}
