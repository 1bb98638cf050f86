/*
 * Tracks, in a Micrometer registry tagged with the service name, how many updates arrive per
 * remote topic and whether each remote topic is subscribed. Subscription state is a gauge per
 * topic, backed by an AtomicInteger in a plain HashMap, so calls must not run concurrently.
 * setUnsubscribed requires an earlier setSubscribed for the same topic.
 */
package com.pridelia.gateway.adapter.diffusion.metrics;

import com.pridelia.gateway.framework.GatewayMeterRegistry;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.search.Search;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.NotThreadSafe;

/**
 * Provides metrics functionalities for remote subscriber
 *
 */
@NotThreadSafe
public final class RemoteSubscriberMetricsServiceImpl implements RemoteSubscriberMetricsService {

    private final Counter remoteTopicUpdatesTotalCounter;

    /**
     * Keys are remote topic paths. Each value backs that topic's gauge: 1 means subscribed and 0
     * means unsubscribed.
     */
    private final Map<String, AtomicInteger> remoteTopicSubscriptions = new HashMap<>();

    private final List<Tag> serviceNameTagList;

    private final MeterRegistry meterRegistry;

    /**
     * Constructor
     *
     */
    public RemoteSubscriberMetricsServiceImpl(MeterRegistry meterRegistry, String serviceName) {
        this.meterRegistry = meterRegistry;
        this.serviceNameTagList = GatewayMeterRegistry.getServiceNameTag(serviceName);
        List<Tag> topicUpdateTags = GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_REMOTE_TOPIC, "None");
        topicUpdateTags.add(Tag.of(TAG_KEY_LOCAL_TOPIC, "None"));
        this.remoteTopicUpdatesTotalCounter =
            meterRegistry.counter(REMOTE_TOPIC_UPDATES_TOTAL_NAME, topicUpdateTags);
    }

    @Override
    public void incrementRemoteTopicUpdatesTotalCounter(String remoteTopic, String localTopic) {
        List<Tag> tags = GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_REMOTE_TOPIC, remoteTopic);
        tags.add(Tag.of(TAG_KEY_LOCAL_TOPIC, localTopic));
        // Each remote/local pair gets its own counter, for example remoteTopic=prices/x with
        // localTopic=local/x, which is reused on later calls with the same pair.
        meterRegistry.counter(this.remoteTopicUpdatesTotalCounter.getId().getName(), tags).increment();
    }

    @Override
    public void setSubscribed(String topic) {
        // Only the first call for a topic registers a gauge, whose supplier reads the
        // AtomicInteger held in the map. Later calls just set that value back to 1.
        AtomicInteger gaugeSource = remoteTopicSubscriptions.computeIfAbsent(topic, x -> {
            AtomicInteger newGaugeSource = new AtomicInteger(1);
            Gauge.builder(REMOTE_TOPIC_SUBSCRIPTION, newGaugeSource::get)
                .tags(serviceNameTagList)
                .tags(TAG_KEY_REMOTE_TOPIC, topic)
                .register(meterRegistry);
            return newGaugeSource;
        });
        gaugeSource.set(1);
    }

    @Override
    public void setUnsubscribed(String topic) {
        AtomicInteger gaugeSource = remoteTopicSubscriptions.get(topic);
        // Unsubscribing a topic never passed to setSubscribed is an error, not a silent no-op.
        if (gaugeSource == null) {
            throw new IllegalStateException("'" + topic + "' should have been subscribed before it was unsubscribed");
        }
        // The gauge stays registered and now reads 0.
        gaugeSource.set(0);
    }

    @Override
    public void removeMeters() {
        Search.in(meterRegistry).tags(serviceNameTagList).meters().forEach(meterRegistry::remove);
    }
}
