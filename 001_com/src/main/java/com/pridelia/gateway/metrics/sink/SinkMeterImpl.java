/*
 * Records Diffusion sink metrics against a Micrometer registry, with each meter tagged by service
 * name. The aggregate counters and aggregate timer are registered once in the constructor and then
 * reused. Per-topic meters and every failure counter are looked up by name and tags on each call.
 * In Micrometer, that lookup returns the existing meter for a matching name and tag set or
 * registers a new one, so each distinct topic adds its own series alongside the aggregate.
 */
package com.pridelia.gateway.metrics.sink;

import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.metrics.GatewayServiceMeterImpl;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * A wrapper class that contains methods to manage the Diffusion sink service metrics.
 *
 */
@ThreadSafe
public class SinkMeterImpl extends GatewayServiceMeterImpl implements SinkMeter {

    private final Counter subscribedTopicsTotalCounter;

    private final Counter unsubscribedTopicsTotalCounter;

    private final Counter subscriptionClosedTotalCounter;

    private final Counter subscriptionErrorTotalCounter;

    private final Counter sinkUpdatesReceivedTotalCounter;

    private final Counter sinkUpdatesSuccessTotalCounter;

    /**
     * Feeds the aggregate duration; the per-topic timer is resolved on each call in
     * recordSinkUpdateDurationTimer.
     */
    private final Timer sinkUpdatesDurationTimer;

    private final MeterRegistry meterRegistry;

    /**
     * Service-name tags computed once and shared by the meters built in the constructor and the
     * per-topic lookups.
     */
    private final List<Tag> serviceNameTagList;

    /**
     * Construct a {@link SinkMeterImpl}
     *
     * @param meterRegistry A {@link MeterRegistry} instance
     * @param serviceName The name of service to be used in the Diffusion sink meter
     */
    public SinkMeterImpl(MeterRegistry meterRegistry, String serviceName) {
        super(meterRegistry, serviceName);
        // Kept here as well as passed to super, because this class keeps registering meters after
        // construction.
        this.meterRegistry = meterRegistry;

        // Precreate the tag list that will be used in all of the meters' creation.
        this.serviceNameTagList = getServiceNameTagList();
        // Registering these up front means each series exists at zero before its first event.
        this.subscribedTopicsTotalCounter =
                this.meterRegistry.counter(SUBSCRIBED_TOPICS_TOTAL, serviceNameTagList);
        this.unsubscribedTopicsTotalCounter =
                this.meterRegistry.counter(UNSUBSCRIBED_TOPICS_TOTAL, serviceNameTagList);
        this.subscriptionClosedTotalCounter =
                this.meterRegistry.counter(SUBSCRIPTION_CLOSED_TOTAL, serviceNameTagList);
        this.subscriptionErrorTotalCounter =
                this.meterRegistry.counter(SUBSCRIPTION_ERROR_TOTAL, serviceNameTagList);
        this.sinkUpdatesReceivedTotalCounter =
                this.meterRegistry.counter(SINK_UPDATES_RECEIVED_TOTAL, serviceNameTagList);
        this.sinkUpdatesSuccessTotalCounter =
                this.meterRegistry.counter(SINK_UPDATES_SUCCESS_TOTAL, serviceNameTagList);
        this.sinkUpdatesDurationTimer =
                this.meterRegistry.timer(SINK_UPDATES_DURATION, serviceNameTagList);
    }

    @Override
    public void incrementSubscribedTopicsCounter() {
        subscribedTopicsTotalCounter.increment();
    }

    @Override
    public void incrementUnsubscribedTopicsCounter() {
        unsubscribedTopicsTotalCounter.increment();
    }

    @Override
    public void incrementSubscriptionClosedCounter() {
        subscriptionClosedTotalCounter.increment();
    }

    @Override
    public void incrementSubscriptionErrorCounter() {
        subscriptionErrorTotalCounter.increment();
    }

    @Override
    public void incrementSinkUpdateReceivedTotalCounter(String topic) {
        sinkUpdatesReceivedTotalCounter.increment();
        // Example: updates for topics "a", "a" and "b" leave the aggregate at 3, the "a" counter
        // at 2 and the "b" counter at 1.
        meterRegistry.counter(SINK_TOPIC_UPDATES_RECEIVED_TOTAL,
                GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_TOPIC, topic)).increment();
    }

    @Override
    public void incrementSinkUpdateSuccessTotalCounter(String topic) {
        sinkUpdatesSuccessTotalCounter.increment();
        meterRegistry.counter(SINK_TOPIC_UPDATES_SUCCESS_TOTAL,
                GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_TOPIC, topic)).increment();
    }

    @Override
    public void incrementSinkUpdateFailureTotalCounter(String topic, Throwable ex) {
        // No cached aggregate exists for failures because the tags depend on the exception. A
        // separate counter therefore exists for each exception tag set, both for the aggregate and
        // for each topic.
        meterRegistry.counter(SINK_UPDATES_FAILURE_TOTAL,
                GatewayMeterRegistry.createTagsWithException(serviceNameTagList, ex)).increment();
        meterRegistry.counter(SINK_TOPIC_UPDATES_FAILURE_TOTAL,
                GatewayMeterRegistry.createTagsWithException(
                        GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_TOPIC, topic), ex)).increment();
    }

    @Override
    public void recordSinkUpdateDurationTimer(String topic, long durationMillis) {
        // The same duration goes to the aggregate timer and to the timer for this topic, both in
        // milliseconds.
        sinkUpdatesDurationTimer.record(durationMillis, TimeUnit.MILLISECONDS);
        meterRegistry.timer(SINK_TOPIC_UPDATE_DURATION,
                GatewayMeterRegistry.appendTags(getServiceNameTagList(), TAG_KEY_TOPIC, topic))
                .record(durationMillis, TimeUnit.MILLISECONDS);
    }
}
