/*
 * Implements the polling meter with empty bodies, so callers can report poll counts, failures and
 * durations while nothing is recorded; the gateway-level methods are inherited from
 * NoopGatewayServiceMeter.
 */
package com.pridelia.gateway.metrics.source;

import com.pridelia.gateway.metrics.NoopGatewayServiceMeter;

import net.jcip.annotations.Immutable;

@Immutable
public final class NoopPollingSourceServiceMeter extends NoopGatewayServiceMeter implements PollingSourceServiceMeter {

	@Override
	public void incrementPollRequestTotalCounter() {

	}

	@Override
	public void incrementPollRequestSuccessTotalCounter() {

	}

	@Override
	public void incrementPollRequestFailedTotalCounter(Throwable ex) {

	}

	@Override
	public void recordPollRequestDuration(long durationMillis) {

	}

}
