/*
 * Reports the remote Diffusion session state as three Micrometer gauges tagged with the server
 * URL. One shows whether the session is connected (1 or 0), and two count reconnection and
 * recreation attempts. Each gauge reads an AtomicInteger that this class updates directly.
 * removeMeters deletes every meter tagged with that URL.
 */
package com.pridelia.gateway.adapter.diffusion.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.search.Search;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides metrics functionalities for remote server
 *
 */
@ThreadSafe
public final class RemoteServerMetricsServiceImpl implements RemoteServerMetricsService {

    private final AtomicInteger diffusionSessionReconnectionAttempts;
    private final AtomicInteger diffusionSessionConnected;
    private final AtomicInteger diffusionSessionRecreationAttempts;
    private final MeterRegistry meterRegistry;
    private final List<Tag> diffusionUrlTagList;

    /**
     * Constructor
     */
    public RemoteServerMetricsServiceImpl(MeterRegistry meterRegistry, String diffusionUrl) {
        this.meterRegistry = meterRegistry;
        this.diffusionUrlTagList = Collections.singletonList(Tag.of(TAG_KEY_URL, diffusionUrl));
        // gauge() returns the AtomicInteger it was passed. Holding that object in a field keeps it
        // reachable, because Micrometer gauges refer to their state only weakly.
        diffusionSessionConnected = meterRegistry.gauge(DIFFUSION_SESSION_CONNECTED, diffusionUrlTagList, new AtomicInteger(0));
        diffusionSessionReconnectionAttempts =
            meterRegistry.gauge(DIFFUSION_SESSION_RECONNECTION_ATTEMPTS, diffusionUrlTagList, new AtomicInteger(0));
        diffusionSessionRecreationAttempts =
            meterRegistry.gauge(DIFFUSION_SESSION_RECREATION_ATTEMPTS, diffusionUrlTagList, new AtomicInteger(0));
    }

    @Override
    public void setDiffusionSessionConnected() {
        // A successful connection resets both attempt gauges, so they count attempts since the
        // last connection. For example, two reconnection attempts followed by a connect read 0
        // reconnections and connected 1.
        diffusionSessionReconnectionAttempts.set(0);
        diffusionSessionRecreationAttempts.set(0);
        diffusionSessionConnected.set(1);
    }

    @Override
    public void setDiffusionSessionDisConnected() {
        // Disconnecting leaves both attempt counts as they are.
        diffusionSessionConnected.set(0);
    }

    @Override
    public void incrementDiffusionSessionReconnectionAttempts() {
        diffusionSessionReconnectionAttempts.incrementAndGet();
    }

    @Override
    public void incrementDiffusionSessionRecreationAttempts() {
        diffusionSessionRecreationAttempts.incrementAndGet();
    }

    @Override
    public void removeMeters() {
        Search.in(meterRegistry).tags(diffusionUrlTagList).meters().forEach(meterRegistry::remove);
    }
}
