/*
 * Counts and times publish requests to the remote server in a Micrometer registry, tagging each
 * measurement with the service name and the local topic. The constructor registers placeholder
 * meters. Each later call looks up or creates the meter for the real topic by name and tags, so
 * each local topic gets its own series. removeMeters drops them all.
 */
package com.pridelia.gateway.adapter.diffusion.metrics;

import com.pridelia.gateway.framework.GatewayMeterRegistry;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.search.Search;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Provide metrics functionalities for remote publisher
 *
 */
@ThreadSafe
public final class RemotePublisherMetricsServiceImpl implements RemotePublisherMetricsService {

    /**
     * These meters are tagged with topic "None", and only their names are read; updates go to
     * per-topic meters looked up in meterRegistry.
     */
    private final Counter publishRequestTotalCounter;
    private final Counter publishRequestSuccessTotalCounter;
    private final Counter publishRequestFailedTotalCounter;
    private final Timer publishRequestDurationTimer;

    private final MeterRegistry meterRegistry;

    private final List<Tag> serviceNameTagList;

    /**
     * Constructor
     */
    public RemotePublisherMetricsServiceImpl(MeterRegistry meterRegistry, String serviceName) {
        this.meterRegistry = meterRegistry;
        this.serviceNameTagList = GatewayMeterRegistry.getServiceNameTag(serviceName);

        List<Tag> publisherTags = GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_LOCAL_TOPIC, "None");
        this.publishRequestTotalCounter = meterRegistry.counter(PUBLISH_REQUEST_TOTAL_NAME, publisherTags);
        this.publishRequestSuccessTotalCounter = meterRegistry.counter(PUBLISH_REQUEST_SUCCESS_TOTAL_NAME, publisherTags);
        // The failure counter also carries an exception tag, so its placeholder tags are
        // localTopic=None plus exception=None.
        List<Tag> publisherTagWithException = GatewayMeterRegistry.appendTags(publisherTags, "exception", "None");
        this.publishRequestFailedTotalCounter = meterRegistry.counter(PUBLISH_REQUEST_FAILED_TOTAL_NAME, publisherTagWithException);
        this.publishRequestDurationTimer = meterRegistry.timer(PUBLISH_REQUEST_DURATION_NAME, publisherTags);

    }

    @Override
    public void incrementPublishRequestTotalCounter(String topic) {
        incrementCounter(publishRequestTotalCounter, topic);
    }

    @Override
    public void incrementPublishRequestSuccessTotalCounter(String topic) {
        incrementCounter(publishRequestSuccessTotalCounter, topic);
    }

    @Override
    public void incrementPublishRequestFailedTotalCounter(String topic, Throwable ex) {
        incrementCounterWithEx(publishRequestFailedTotalCounter, topic, ex);
    }

    @Override
    public void recordPublishRequestDurationTimer(String topic, long durationMillis) {
        recordTimer(publishRequestDurationTimer, topic, durationMillis);
    }

    private void incrementCounter(Counter counter, String topic) {
        // Micrometer returns the existing counter when name and tags match. So for topic "a/b",
        // every call increments the same meter tagged with the service name and localTopic=a/b,
        // which is distinct from the "None" meter.
        meterRegistry.counter(counter.getId().getName(), GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_LOCAL_TOPIC, topic))
            .increment();
    }

    private void incrementCounterWithEx(Counter counter, String topic, Throwable ex) {
        // Failures are split per topic and then by the exception tags that createTagsWithException
        // derives from ex.
        meterRegistry.counter(counter.getId().getName(),
            GatewayMeterRegistry.createTagsWithException(
                GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_LOCAL_TOPIC, topic), ex))
            .increment();
    }

    private void recordTimer(Timer timer, String topic, long durationMillis) {
        // The value is recorded in milliseconds; per the interface, it spans all retry attempts of
        // one request.
        meterRegistry.timer(timer.getId().getName(), GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_LOCAL_TOPIC, topic))
            .record(durationMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void removeMeters() {
        // This matches every meter carrying all the service-name tags, so it covers both the
        // placeholder meters and every per-topic meter created above.
        Search.in(meterRegistry).tags(serviceNameTagList).meters().forEach(meterRegistry::remove);
    }
}
