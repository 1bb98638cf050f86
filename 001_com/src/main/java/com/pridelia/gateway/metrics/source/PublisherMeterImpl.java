/*
 * Records Diffusion topic publishing metrics into a Micrometer registry, tagging every meter with
 * the service name. Aggregate counters and timers for created topics, publish and remove are
 * registered once in the constructor. Per-topic meters and every failure counter are looked up
 * from the registry on each call, with topic or exception tags added. Publish methods update both
 * an aggregate meter and a per-topic one, patch methods only per-topic ones, and remove methods
 * only aggregate ones.
 */
package com.pridelia.gateway.metrics.source;

import com.pridelia.gateway.framework.GatewayMeterRegistry;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class PublisherMeterImpl implements PublisherMeter {

	private static final String TAG_KEY_TOPIC = "topic";

	private final Counter createdTopicsTotalCounter;

	private final Counter publishRequestTotalCounter;
	private final Counter publishSuccessTotalCounter;
	private final Timer publishDurationTimer;

	private final Counter removeRequestTotalCounter;
	private final Counter removeSuccessTotalCounter;
	private final Counter removedTopicsTotalCounter;
	private final Timer removeDurationTimer;

	private final MeterRegistry meterRegistry;
	/**
	 * Base tags for every meter in this class; the helpers below pass them to GatewayMeterRegistry
	 * to build topic and exception tag lists.
	 */
	private final List<Tag> serviceNameTagList;

	public PublisherMeterImpl(MeterRegistry meterRegistry, String serviceName) {
		this.meterRegistry = meterRegistry;
		this.serviceNameTagList = GatewayMeterRegistry.getServiceNameTag(serviceName);

		createdTopicsTotalCounter = meterRegistry.counter(CREATED_TOPICS_TOTAL, serviceNameTagList);

		publishRequestTotalCounter = meterRegistry.counter(PUBLISH_REQUEST_TOTAL, serviceNameTagList);
		publishSuccessTotalCounter = meterRegistry.counter(PUBLISH_SUCCESS_TOTAL, serviceNameTagList);
		publishDurationTimer = meterRegistry.timer(PUBLISH_DURATION, serviceNameTagList);

		removeRequestTotalCounter = meterRegistry.counter(REMOVE_REQUEST_TOTAL, serviceNameTagList);
		removeSuccessTotalCounter = meterRegistry.counter(REMOVE_SUCCESS_TOTAL, serviceNameTagList);
		removedTopicsTotalCounter = meterRegistry.counter(REMOVE_TOPICS_REMOVED_TOTAL, serviceNameTagList);
		removeDurationTimer = meterRegistry.timer(REMOVE_DURATION, serviceNameTagList);
	}

	@Override
	public void incrementCreatedTopicTotalCounter() {
		createdTopicsTotalCounter.increment();
	}

	@Override
	public void incrementPublishRequestTotalCounter(String topic) {
		// The aggregate counter is bumped first, then the per-topic counter for the same event.
		// For example, one publish to topic a and one to topic b raise the total to 2 and each
		// topic counter to 1.
		publishRequestTotalCounter.increment();
		incrementCounter(TOPIC_PUBLISH_REQUEST_TOTAL, createTagWithTopic(topic));
	}

	@Override
	public void incrementPublishSuccessTotalCounter(String topic) {
		publishSuccessTotalCounter.increment();
		incrementCounter(TOPIC_PUBLISH_SUCCESS_TOTAL, createTagWithTopic(topic));
	}

	@Override
	public void incrementPublishFailureTotalCounter(String topic, Throwable ex) {
		// Failures have no prebuilt counter because the exception tag varies, so both the
		// service-wide and the per-topic failure counters are resolved on each call.
		incrementCounterWithEx(PUBLISH_FAILURE_TOTAL, serviceNameTagList, ex);
		incrementCounterWithEx(TOPIC_PUBLISH_FAILURE_TOTAL, createTagWithTopic(topic), ex);
	}

	@Override
	public void recordPublishDurationTimer(String topic, long durationMillis) {
		publishDurationTimer.record(durationMillis, TimeUnit.MILLISECONDS);
		recordTimer(TOPIC_PUBLISH_DURATION, createTagWithTopic(topic), durationMillis);
	}

	/**
	 * Patch events are counted only per topic; there is no service-wide patch meter.
	 */
	@Override
	public void incrementPatchRequestTotalCounter(String topic) {
		incrementCounter(TOPIC_PATCH_REQUEST_TOTAL, createTagWithTopic(topic));
	}

	@Override
	public void incrementPatchSuccessTotalCounter(String topic) {
		incrementCounter(TOPIC_PATCH_SUCCESS_TOTAL, createTagWithTopic(topic));
	}

	@Override
	public void incrementPatchFailureTotalCounter(String topic, Throwable ex) {
		incrementCounterWithEx(TOPIC_PATCH_FAILURE_TOTAL, createTagWithTopic(topic), ex);
	}

	@Override
	public void recordPatchDurationTimer(String topic, long durationMillis) {
		recordTimer(TOPIC_PATCH_DURATION, createTagWithTopic(topic), durationMillis);
	}

	@Override
	public void incrementRemoveRequestTotalCounter() {
		removeRequestTotalCounter.increment();
	}

	@Override
	public void incrementRemoveSuccessTotalCounter() {
		removeSuccessTotalCounter.increment();
	}

	@Override
	public void incrementRemoveFailureTotalCounter(Throwable ex) {
		incrementCounterWithEx(REMOVE_FAILURE_TOTAL, serviceNameTagList, ex);
	}

	@Override
	public void recordRemoveDurationTimer(long durationMillis) {
		removeDurationTimer.record(durationMillis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void incrementRemoveTopicsRemovedTotalCounter(int removedCount) {
		// The whole batch size is added at once, so a remove that deleted 3 topics raises the
		// total by 3. A count of 0 leaves the total unchanged.
		removedTopicsTotalCounter.increment(removedCount);
	}

	private List<Tag> createTagWithTopic(String topic) {
		// Builds the service-name tags plus a topic tag, so each distinct topic name gets its own
		// set of per-topic meters.
		return GatewayMeterRegistry.appendTags(serviceNameTagList, TAG_KEY_TOPIC, topic);
	}

	private void incrementCounter(String meterName, List<Tag> tags) {
		// The registry returns the existing counter for a matching name and tags, creating it on
		// first use, so calls for the same topic accumulate on one counter.
		meterRegistry.counter(meterName, tags).increment();
	}

	private void incrementCounterWithEx(String meterName, List<Tag> tags, Throwable ex) {
		meterRegistry.counter(meterName, GatewayMeterRegistry.createTagsWithException(tags, ex)).increment();
	}

	private void recordTimer(String meterName, List<Tag> tags, long durationMillis) {
		meterRegistry.timer(meterName, tags).record(durationMillis, TimeUnit.MILLISECONDS);
	}
}
