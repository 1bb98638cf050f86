package com.pridelia.gateway.services.hybrid;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.HybridServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.SinkFrameworkConfig;
import com.pridelia.gateway.framework.HybridHandler;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.metrics.hybrid.HybridMeter;
import com.pridelia.gateway.operations.OperationsStatusRegister;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.services.sink.DiffusionTopicSubscriber;
import com.pridelia.gateway.services.sink.SinkService;
import com.pridelia.gateway.services.source.CoreSourceService;
import com.pridelia.gateway.status.HybridUpdatesStatusRegister;
import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A hybrid service, combining a sink service with a core source service.
 */
@ThreadSafe
public final class HybridService extends SinkService<HybridServiceCoreConfig> {

    private static final Logger LOG = LoggerFactory.getLogger(HybridService.class);

    private final CoreSourceService coreSourceService;
    private final HybridUpdatesStatusRegister hybridUpdatesStatusRegister;

    /**
     * A future that completes when the service has transitioned to a paused state.
     */
    @GuardedBy("this")
    private CompletableFuture<Boolean> pausedFuture;

    public HybridService(
        ServiceDetail serviceDetail,
        OperationsStatusRegister operationsStatusRegister,
        HybridHandlerFunction hybridHandlerFunction,
        DiffusionTopicSubscriber diffusionTopicSubscriber,
        SinkFrameworkConfig sinkFrameworkConfig,
        ServiceHandlerValidator serviceHandlerValidator,
        ScheduledExecutorService scheduledExecutorService,
        HybridUpdatesStatusRegister hybridUpdatesStatusRegister,
        ConfigRegister configRegister,
        HybridMeter hybridMeter,
        CoreSourceService coreSourceService
    ) {
        super(
            serviceDetail,
            operationsStatusRegister,
            hybridHandlerFunction,
            diffusionTopicSubscriber,
            sinkFrameworkConfig,
            serviceHandlerValidator,
            scheduledExecutorService,
            hybridUpdatesStatusRegister,
            configRegister,
            hybridMeter
        );
        this.coreSourceService = coreSourceService;
        this.hybridUpdatesStatusRegister = hybridUpdatesStatusRegister;
        setState(ServiceState.INITIAL);
    }

    /**
     * Initializes the hybrid handler and the core source service, then starts the sink handler.
     * On failure the service is paused.
     */
    @Override
    public synchronized CompletableFuture<?> start() {
        // The catch only covers exceptions thrown while building the chain; a stage that fails
        // later completes the returned future exceptionally and does not pause the service here.
        try {
            return initializeServiceHandler()
                .thenCompose(hybridHandler -> coreSourceService.initialize((HybridHandler<?>) hybridHandler))
                .thenCompose(x -> {
                    // Marked initialized only after the core source service has accepted the
                    // handler, so a pause before this point skips unsubscribing and topic removal.
                    setInitialized();

                    // Sink handling starts last, so incoming Diffusion updates only arrive once
                    // the source side is ready to publish.
                    return startSinkHandler();
                });
        }
        catch (Exception ex) {
            LOG.error("Failed to start {}. It will be paused.", this, ex);
            pause(ServiceHandler.PauseReason.APPLICATION_ERROR);
            return Util.failedFuture(ex);
        }
    }

    /**
     * Pauses the service. Unless the reason is a disconnection, an initialized service also unsubscribes
     * from its Diffusion topics and checks for topics to remove.
     */
    @Override
    public synchronized CompletableFuture<Boolean> pause(ServiceHandler.PauseReason pauseReason) {
        // Replaced on every pause so that resume waits for the latest pause rather than an earlier
        // one.
        final CompletableFuture<Boolean> future = new CompletableFuture<>();
        pausedFuture = future;

        super.pause(pauseReason)
            .whenComplete((paused, ex) -> {
                // A null result, as on a failed super pause, counts as not paused, so no
                // unsubscribing happens.
                if (paused != null
                    && paused
                    && isInitialized()
                    && !ServiceHandler.PauseReason.DISCONNECTED.equals(pauseReason)
                ) {
                    // Unsubscribe errors are only logged, so topic removal still runs afterwards.
                    unSubscribeAll()
                        .exceptionally(throwable -> {
                            LOG.info("Error occurred when unsubscribing from Diffusion topics", throwable);
                            return null;
                        })
                        .thenRun(() -> coreSourceService.checkAndRemoveTopics(pauseReason));
                }

                // The callback may run on another thread, and pausedFuture may have been replaced
                // meanwhile; the future created by this pause is completed, not the field's value.
                future.complete(paused);
            });

        // Logged even when the pause fails or completes with false.
        future.whenComplete((result, ex) ->
            LOG.info("Service '{}' is paused with reason '{}'", this, pauseReason)
        );

        return future;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<HybridServiceCoreConfig> getCoreConfigurationClass() {
        return HybridServiceCoreConfig.class;
    }

    @Override
    public synchronized CompletableFuture<?> shutdown() {
        // Both shutdowns begin before either is awaited, so a slow sink shutdown does not delay
        // the core source one.
        CompletableFuture<?> superShutdownCf = super.shutdown();
        CompletableFuture<?> coreSourceServiceShutdownCf = coreSourceService.shutdown();

        // Completes only when both are done, and completes exceptionally if either fails.
        return CompletableFuture.allOf(superShutdownCf, coreSourceServiceShutdownCf);
    }

    /**
     * Resume publishing for the hybrid service based on the provided resume reason.
     *
     * @param resumeReason The reason for resuming.
     * @return A completable future containing {@code true} if the hybrid service was resumed, {@code false}
     * if it was not.
     */
    @Override
    public synchronized CompletableFuture<Boolean> resume(ServiceHandler.ResumeReason resumeReason) {
        // Wait for any pause to complete before attempting resume; pausing errors are only logged
        return (pausedFuture == null ? CompletableFuture.<Boolean>completedFuture(null) : pausedFuture)
            .exceptionally(throwable -> {
                // A failed pause is logged and resume still goes ahead.
                LOG.warn("Pausing the service '{}' failed", this, throwable);
                return null;
            })
            .thenCompose(x -> super.resume(resumeReason))
            .thenCompose(resumed -> {
                // When the sink side did not resume, the core source service is left paused.
                if (!resumed) {
                    return CompletableFuture.completedFuture(false);
                }
                else {
                    return coreSourceService.resume(resumeReason)
                        .handle((result, ex) -> {
                            if (ex != null) {
                                LOG.error("Error occurred when resuming service '{}'. Hence, pausing it back.", this, ex);
                                // A failed core source resume pauses the whole service again, so
                                // the sink side does not keep running alone.
                                pause(ServiceHandler.PauseReason.APPLICATION_ERROR);
                                return false;
                            }

                            return true;
                        });
                }
            })
            .whenComplete((resumed, ex) -> LOG.info("Resumption of service '{}' complete with reason '{}'", this, resumeReason));
    }

    /**
     * Get the statuses of the sink service together with the source update statuses.
     */
    @Override
    public synchronized List<Gateway.StatusItem> getStatuses() {
        final List<Gateway.StatusItem> statuses = new ArrayList<>(super.getStatuses());
        // Sink statuses first, then source update statuses; a new list is returned, so callers
        // cannot change the super list through it.
        statuses.addAll(hybridUpdatesStatusRegister.getSourceUpdatesStatusRegister().getStatuses());

        return statuses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "hybrid " + super.toString();
    }
}
