/*
 * Reports one service's lifecycle to a Micrometer registry, and every meter carries the
 * service-name tags. Three 0/1 gauges follow the current state through setStateMeter, while pause
 * and resume requests go to counters split by reason. removeMeters takes every meter carrying
 * those tags out of the registry.
 */
package com.pridelia.gateway.metrics;

import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.search.Search;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Default implementation for {@link GatewayServiceMeter}.
 */
@ThreadSafe
public class GatewayServiceMeterImpl implements GatewayServiceMeter {

    private final AtomicInteger pausedFlag;

    private final AtomicInteger activeFlag;

    private final AtomicInteger removedFlag;

    private final MeterRegistry meterRegistry;

    /**
     * These tags are built once from the service name. They mark every meter this class creates,
     * and removeMeters searches for them.
     */
    private final List<Tag> serviceNameTagList;

    /**
     * Create a new {@link GatewayServiceMeter}.
     *
     * @param meterRegistry the meter registry for reporting metrics
     * @param serviceName the service name associated with this meter
     */
    public GatewayServiceMeterImpl(final MeterRegistry meterRegistry, final String serviceName) {
        this.meterRegistry = meterRegistry;
        this.serviceNameTagList = GatewayMeterRegistry.getServiceNameTag(serviceName);

        this.pausedFlag = meterRegistry.gauge(SERVICE_STATE_PAUSED_NAME, serviceNameTagList, new AtomicInteger(0));
        this.activeFlag = meterRegistry.gauge(SERVICE_STATE_ACTIVE_NAME, serviceNameTagList, new AtomicInteger(0));
        this.removedFlag = meterRegistry.gauge(SERVICE_STATE_REMOVED, serviceNameTagList, new AtomicInteger(0));
    }

    @Override
    public final void incrementPauseRequestTotalCounter(
        final ServiceHandler.PauseReason pauseReason)
    {
        // The registry returns the existing counter when the name and tags match, so each distinct
        // reason keeps its own running count across calls. A null reason fails on name().
        meterRegistry.counter(
            PAUSE_REQUEST_TOTAL_NAME,
            GatewayMeterRegistry.appendTags(serviceNameTagList, "reason", pauseReason.name())
        ).increment();
    }

    @Override
    public final void incrementResumeRequestTotalCounter(
        final ServiceHandler.ResumeReason resumeReason)
    {
        meterRegistry.counter(
            RESUME_REQUEST_TOTAL_NAME,
            GatewayMeterRegistry.appendTags(serviceNameTagList, "reason", resumeReason.name())
        ).increment();
    }

    @Override
    public final void setStateMeter(final ServiceState serviceState) {
        // PAUSED and ACTIVE swap the paused and active flags. STOPPED clears both and sets
        // removed, which no later state resets to 0. Any other state, or null, leaves all three
        // flags unchanged.
        if (ServiceState.PAUSED.equals(serviceState)) {
            pausedFlag.set(1);
            activeFlag.set(0);
        } else if (ServiceState.ACTIVE.equals(serviceState)) {
            pausedFlag.set(0);
            activeFlag.set(1);
        } else if (ServiceState.STOPPED.equals(serviceState)) {
            pausedFlag.set(0);
            activeFlag.set(0);
            removedFlag.set(1);
        }
    }

    @Override
    public void removeMeters() {
        // The search matches meters whose tags include all the service tags, so the reason-tagged
        // counters are removed too. A counter incremented later is registered again.
        Search.in(meterRegistry)
            .tags(serviceNameTagList)
            .meters()
            .forEach(meterRegistry::remove);
    }

    /**
     * @return the list of tags for identified this service
     */
    protected List<Tag> getServiceNameTagList() {
        return serviceNameTagList;
    }

    /**
     * @return the paused gauge flag for testing purposes
     */
    Integer getPausedFlag() {
        return pausedFlag.get();
    }

    /**
     * @return the active gauge flag for test purposes
     */
    Integer getActiveFlag() {
        return activeFlag.get();
    }

    /**
     * @return the removed flag for test purposes
     */
    Integer getRemovedFlag() {
        return removedFlag.get();
    }
}
