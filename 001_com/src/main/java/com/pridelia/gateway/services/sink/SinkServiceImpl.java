/*
 * Implements a sink service lifecycle in which pausing and resuming are tied to topic
 * subscriptions. start initializes the service handler, marks the service initialized and then
 * starts the sink handler. pause stores the base class's pause future and, once that completes
 * with true, unsubscribes from all topics unless the reason is a disconnection or the service was
 * never initialized. resume first waits for the last stored pause future, ignoring any failure,
 * and only then delegates to the base class. All three methods synchronize on the instance, which
 * guards pausedFuture.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.SinkFrameworkConfig;
import com.pridelia.gateway.config.model.latest.SinkServiceCoreConfig;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.metrics.sink.SinkMeter;
import com.pridelia.gateway.operations.OperationsStatusRegister;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.status.SinkUpdatesStatusRegister;
import com.pridelia.gateway.util.Util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a Sink service.
 */
@ThreadSafe
public final class SinkServiceImpl extends SinkService<SinkServiceCoreConfig> {
    private static final Logger LOG = LoggerFactory.getLogger(SinkServiceImpl.class);
    /**
     * Null until the first pause, and resume treats null as an already finished pause. Each pause
     * replaces it, so resume only waits for the latest one.
     */
    @GuardedBy("this")
    private CompletableFuture<Boolean> pausedFuture;

    public SinkServiceImpl(
            final ServiceDetail serviceDetail,
            final OperationsStatusRegister operationsStatusRegister,
            final SinkHandlerFunction sinkHandlerFunction,
            final DiffusionTopicSubscriber diffusionTopicSubscriber,
            final SinkFrameworkConfig sinkFrameworkConfig,
            final ServiceHandlerValidator serviceHandlerValidator,
            final ScheduledExecutorService scheduledExecutorService,
            final SinkUpdatesStatusRegister sinkUpdatesStatusRegister,
            final ConfigRegister configRegister,
            final SinkMeter sinkMeter) {
        super(
            serviceDetail,
            operationsStatusRegister,
            sinkHandlerFunction,
            diffusionTopicSubscriber,
            sinkFrameworkConfig,
            serviceHandlerValidator,
            scheduledExecutorService,
            sinkUpdatesStatusRegister,
            configRegister,
            sinkMeter);
        setState(ServiceState.INITIAL);
    }

    @Override
    public synchronized CompletableFuture<?> start() {
        // Only exceptions thrown while building the chain reach the catch below. Failures inside
        // the returned futures reach the caller through the future and do not pause the service.
        try {
            return initializeServiceHandler()
                .thenCompose(
                x -> {
                    // Set before the sink handler starts, so a pause from this point on passes the
                    // isInitialized check and unsubscribes.
                    setInitialized();
                    return startSinkHandler();
                }
            );
        }
        catch (final Exception ex) {
            LOG.error("Failed to start {}. It will be paused.", this, ex);
            // Calls the synchronized pause while this method already holds the lock, which works
            // because Java monitors are reentrant.
            pause(ServiceHandler.PauseReason.APPLICATION_ERROR);
            return Util.failedFuture(ex);
        }
    }

    @Override
    public synchronized CompletableFuture<Boolean> pause(final ServiceHandler.PauseReason pauseReason) {
        // paused is null if the base pause failed, and false if nothing was paused. In both cases
        // the unsubscribe step is skipped, while the log line below still runs.
        pausedFuture = super.pause(pauseReason).whenComplete((paused, ex) -> {
                // unsubscribe unless the pause was caused by a disconnection
                if (paused != null && paused && !ServiceHandler.PauseReason.DISCONNECTED.equals(pauseReason)
                    && isInitialized()) {
                    // Started but not awaited: pausedFuture can complete before unsubscription
                    // finishes, and an unsubscribe failure is only logged.
                    unSubscribeAll().whenComplete((result, throwable) -> {
                        if (throwable != null) {
                            LOG.info("Unsubscription from Diffusion topics failed for service '{}'", this, throwable);
                        }
                        else {
                            LOG.info("Service '{}' has unsubscribed from all topics", this);
                        }
                    });
                }
                LOG.info("Service '{}' is paused with reason '{}'", this, pauseReason);
            }
        );
        return pausedFuture;
    }

    @Override
    public synchronized CompletableFuture<Boolean> resume(final ServiceHandler.ResumeReason resumeReason) {
        // exceptionally maps a failed pause to null, so the resume still goes ahead after a failed
        // pause instead of failing with it.
        return
                (pausedFuture == null ? CompletableFuture.completedFuture(null) : pausedFuture)
                    .exceptionally(throwable -> {
                        LOG.warn("Pausing the service '{}' failed", this, throwable);
                        return null;
                    })
                    .thenCompose(x -> super.resume(resumeReason))
                    .whenComplete((result, ex) -> LOG.info("Service '{}' is resumed with reason '{}'",
                        this,
                        resumeReason));
    }

    @Override
    protected Class<SinkServiceCoreConfig> getCoreConfigurationClass() {
        // Reports the core configuration type this service is bound to.
        return SinkServiceCoreConfig.class;
    }

    @Override
    public String toString() {
        // The prefix shows up in this class's log lines, which format the service through this.
        return "sink " + super.toString();
    }
}
