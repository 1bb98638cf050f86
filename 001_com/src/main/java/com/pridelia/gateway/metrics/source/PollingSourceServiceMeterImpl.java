/*
 * Records poll metrics into a Micrometer registry, tagging every meter with the service-name tags
 * supplied by GatewayServiceMeterImpl. The constructor registers the total, success and duration
 * meters once and keeps them. Failures are counted on a counter looked up by name on each call,
 * with exception tags added, which is why the registry is kept as a field. Each method only
 * increments or records, so thread safety rests on the Micrometer meters themselves.
 */
package com.pridelia.gateway.metrics.source;

import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.metrics.GatewayServiceMeterImpl;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class PollingSourceServiceMeterImpl extends GatewayServiceMeterImpl implements PollingSourceServiceMeter {

	/**
	 * These names hide the matching interface constants, so the constructor uses these copies.
	 */
	static final String POLL_REQUEST_TOTAL_NAME = "gateway.poll.request.total";
	static final String POLL_REQUEST_SUCCESS_TOTAL_NAME = "gateway.poll.request.success.total";
	static final String POLL_REQUEST_FAILED_TOTAL_NAME = "gateway.poll.request.failed.total";
	static final String POLL_REQUEST_DURATION_NAME = "gateway.poll.request.duration";

	private final Counter pollRequestTotalCounter;
	private final Counter pollRequestSuccessTotalCounter;
	private final Counter pollRequestFailedTotalCounter;
	private final Timer pollRequestDurationTimer;
	private final MeterRegistry meterRegistry;

	public PollingSourceServiceMeterImpl(MeterRegistry meterRegistry, String serviceName) {
		super(meterRegistry, serviceName);
		this.meterRegistry = meterRegistry;
		final List<Tag> serviceNameTag = getServiceNameTagList();
		pollRequestTotalCounter = meterRegistry.counter(POLL_REQUEST_TOTAL_NAME, serviceNameTag);
		pollRequestSuccessTotalCounter = meterRegistry.counter(POLL_REQUEST_SUCCESS_TOTAL_NAME, serviceNameTag);
		/*
		 * The name of this counter is reused to register per-exception failure counters.
		 */
		pollRequestFailedTotalCounter = meterRegistry.counter(POLL_REQUEST_FAILED_TOTAL_NAME,
				GatewayMeterRegistry.appendTags(serviceNameTag, "exception", "None"));
		pollRequestDurationTimer = meterRegistry.timer(POLL_REQUEST_DURATION_NAME, serviceNameTag);
	}

	@Override
	public void incrementPollRequestTotalCounter() {
		pollRequestTotalCounter.increment();
	}

	@Override
	public void incrementPollRequestSuccessTotalCounter() {
		pollRequestSuccessTotalCounter.increment();
	}

	@Override
	public void incrementPollRequestFailedTotalCounter(Throwable ex) {
		final List<Tag> tagsWithException = GatewayMeterRegistry.createTagsWithException(getServiceNameTagList(), ex);
		// Micrometer returns the already registered counter when both name and tags match, so
		// repeated failures with the same exception tag accumulate on one counter. The counter
		// built in the constructor supplies only its name here.
		meterRegistry.counter(pollRequestFailedTotalCounter.getId().getName(), tagsWithException).increment();
	}

	@Override
	public void recordPollRequestDuration(long durationMillis) {
		// The caller passes milliseconds, and the timer converts them to its own base unit.
		pollRequestDurationTimer.record(durationMillis, TimeUnit.MILLISECONDS);
	}

}
