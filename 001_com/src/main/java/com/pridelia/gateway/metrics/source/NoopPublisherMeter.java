/*
 * Implements PublisherMeter with methods that do nothing, for code that must call the publishing
 * meter but should record no topic creation, publish, patch or remove metrics. It has no fields
 * and keeps no state, so one instance can serve every caller.
 */
package com.pridelia.gateway.metrics.source;

import net.jcip.annotations.Immutable;

@Immutable
public final class NoopPublisherMeter implements PublisherMeter {

	@Override
	public void incrementCreatedTopicTotalCounter() {

	}

	@Override
	public void incrementPublishRequestTotalCounter(String topic) {

	}

	@Override
	public void incrementPublishSuccessTotalCounter(String topic) {

	}

	/**
	 * The topic and the throwable are ignored, so no per-topic or per-exception meters are ever
	 * created, unlike the registry-backed PublisherMeterImpl.
	 */
	@Override
	public void incrementPublishFailureTotalCounter(String topic, Throwable ex) {

	}

	@Override
	public void recordPublishDurationTimer(String topic, long durationMillis) {

	}

	@Override
	public void incrementPatchRequestTotalCounter(String topic) {

	}

	@Override
	public void incrementPatchSuccessTotalCounter(String topic) {

	}

	@Override
	public void incrementPatchFailureTotalCounter(String topic, Throwable ex) {

	}

	@Override
	public void recordPatchDurationTimer(String topic, long durationMillis) {

	}

	@Override
	public void incrementRemoveRequestTotalCounter() {

	}

	@Override
	public void incrementRemoveSuccessTotalCounter() {

	}

	@Override
	public void incrementRemoveFailureTotalCounter(Throwable ex) {

	}

	@Override
	public void recordRemoveDurationTimer(long durationMillis) {

	}

	@Override
	public void incrementRemoveTopicsRemovedTotalCounter(int removedCount) {

	}

}
