/*
 * Delivers queued topic updates to a sink handler one at a time per path. The base class calls run
 * for a path, which takes the next queued SinkUpdate and hands it to updateSink on another thread.
 * run then blocks until the handler's future completes or timeoutMs passes. Success, or an
 * exception thrown directly by the handler, schedules the next update for that path. A failed
 * future, a timeout or an interrupt instead removes the path's future, marks the path as errored
 * and pauses the whole service through the framework. The meter records received, success and
 * failure counts and handler duration.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.client.publisher.UpdateQueuesPublisher;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.metrics.sink.SinkMeter;
import com.pridelia.gateway.services.Framework;
import com.pridelia.gateway.status.UpdatesStatusRegister;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes queued updates to the sink handler.
 */
@ThreadSafe
public final class SinkUpdateQueuesPublisher extends UpdateQueuesPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(SinkUpdateQueuesPublisher.class);
    @GuardedBy("this")
    private final SinkHandler sinkHandler;
    private final Framework framework;
    private final UpdatesStatusRegister updatesStatusRegister;
    /**
     * The longest run waits for one update before treating the handler as stuck and pausing the
     * service.
     */
    private final long timeoutMs;
    private final SinkMeter sinkMeter;

    /**
     * Construct an instance of {@link SinkUpdateQueuesPublisher}.
     */
    public SinkUpdateQueuesPublisher(ScheduledExecutorService scheduledExecutorService,
                                     SinkHandler<?> sinkHandler,
                                     Framework framework,
                                     UpdatesStatusRegister updatesStatusRegister,
                                     final long timeoutMs,
                                     final SinkMeter sinkMeter) {
        super(scheduledExecutorService);
        this.sinkHandler = sinkHandler;
        this.framework = framework;
        this.updatesStatusRegister = updatesStatusRegister;
        this.timeoutMs = timeoutMs;
        this.sinkMeter = sinkMeter;
    }

    @Override
    protected void run(String path) {
        // The assert only holds when assertions are enabled; otherwise a null would fail later
        // when updateSink reads the value.
        final SinkUpdate update = (SinkUpdate) poll(path);
        assert update != null;
        // Completed only by updateSink. Completing normally leads to the next update for the path,
        // and completing exceptionally leads to a pause.
        final CompletableFuture<?> updateResultCf = new CompletableFuture<>();
        // With no executor given, runAsync uses the common ForkJoinPool, so a blocking handler can
        // be timed out instead of holding this thread indefinitely.
        CompletableFuture.runAsync(() -> updateSink(path, update, updateResultCf));
        try {
            // The bounded wait covers both the handler and scheduleNext. A handler still running
            // at the deadline keeps running, but its later result no longer schedules anything.
            updateResultCf
                .thenAccept(x -> scheduleNext(path))
                .get(timeoutMs, TimeUnit.MILLISECONDS);
        }
        catch (final ExecutionException ex) { // updateSink completed exceptionally
            LOG.error("Sending update from {} path to sink returned exception. Hence, pausing the service.",
                path, ex.getCause());
            sinkMeter.incrementSinkUpdateFailureTotalCounter(path, ex);
            pauseUpdate(path);
        }
        catch (final InterruptedException | TimeoutException ex) { // Future.get() failure
            LOG.error("Sending update from {} path to sink did not complete in {}ms. Hence, pausing the service.",
                path, timeoutMs, ex);
            sinkMeter.incrementSinkUpdateFailureTotalCounter(path, ex);
            pauseUpdate(path);
        }
    }

    private void updateSink(final String path,
                            final SinkUpdate update,
                            CompletableFuture<?> updateResultCf) {
        try {
            LOG.trace("Sending update: {} to Sink update handler", update);
            sinkMeter.incrementSinkUpdateReceivedTotalCounter(path);
            // Wall-clock start, so the recorded duration covers the handler's asynchronous work on
            // both success and failure.
            final var startTime = System.currentTimeMillis();
            sinkHandler.update(path, update.getValue(), update.getTopicProperties())
                .whenComplete(
                    (result, ex) -> {
                        sinkMeter.recordSinkUpdateDurationTimer(path, System.currentTimeMillis() - startTime);
                        if (ex != null) {
                            updateResultCf.completeExceptionally((Throwable) ex);
                        }
                        else {
                            LOG.trace("Successfully processed update {}", update);
                            sinkMeter.incrementSinkUpdateSuccessTotalCounter(path);
                            updatesStatusRegister.registerSuccess(path);
                            updateResultCf.complete(null);
                        }
                    }
                );
        }
        catch (final Exception ex) {
            LOG.error("Error occurred when sending update to sink from path: {}", path, ex);
            sinkMeter.incrementSinkUpdateFailureTotalCounter(path, ex);
            updatesStatusRegister.registerError(path);
            updateResultCf.complete(null); // will schedule next invocation
        }
    }

    /**
     * Runs only after a failed, timed-out or interrupted update, and never calls scheduleNext. The
     * path is therefore not driven further from here, and the pause covers the whole service, not
     * just this path.
     */
    private void pauseUpdate(String path) {
        removeFuture(path);
        updatesStatusRegister.registerError(path);
        framework.pause(ServiceHandler.PauseReason.APPLICATION_ERROR);
    }
}
