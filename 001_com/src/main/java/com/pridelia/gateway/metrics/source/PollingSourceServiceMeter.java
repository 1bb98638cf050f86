package com.pridelia.gateway.metrics.source;

import com.pridelia.gateway.metrics.GatewayServiceMeter;

/**
 * {@link GatewayServiceMeter} with methods for recording polling source metrics.
 */
public interface PollingSourceServiceMeter extends GatewayServiceMeter {

	/**
	 * These names are repeated in PollingSourceServiceMeterImpl; a rename must change both or the
	 * two sets of constants will drift apart.
	 */
	static final String POLL_REQUEST_TOTAL_NAME = "gateway.poll.request.total";
	static final String POLL_REQUEST_SUCCESS_TOTAL_NAME = "gateway.poll.request.success.total";
	static final String POLL_REQUEST_FAILED_TOTAL_NAME = "gateway.poll.request.failed.total";
	/**
	 * Durations are recorded in milliseconds under this timer name.
	 */
	static final String POLL_REQUEST_DURATION_NAME = "gateway.poll.request.duration";

	/**
	 * Increment the poll request total counter by 1.
	 */
	void incrementPollRequestTotalCounter();

	/**
	 * Increment the poll request success counter by 1.
	 */
	void incrementPollRequestSuccessTotalCounter();

	/**
	 * Increment the poll request failure counter by 1.
	 * 
	 * @param ex The error/exception of the failure to poll.
	 */
	void incrementPollRequestFailedTotalCounter(Throwable ex);

	/**
	 * Record poll request duration.
	 * 
	 * @param durationMillis The duration of the poll request.
	 */
	void recordPollRequestDuration(long durationMillis);

}
