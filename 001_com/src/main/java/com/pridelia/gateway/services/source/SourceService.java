package com.pridelia.gateway.services.source;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.ServiceConfigState;
import com.pridelia.gateway.config.model.latest.SourceServiceCoreConfig;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.GatewayServiceMeter;
import com.pridelia.gateway.operations.OperationsStatusRegister;
import com.pridelia.gateway.services.GatewayService;
import com.pridelia.gateway.services.InternalServiceHandler;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.status.SourceUpdatesStatusRegister;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common service barrel for a {@link SourceService}.
 *
 * @param <T> type of the configuration object required by the Service
 */
@ThreadSafe
public abstract class SourceService<T extends SourceServiceCoreConfig> extends GatewayService<T> {
    private static final Logger LOG = LoggerFactory.getLogger(SourceService.class);

    private final CoreSourceService coreSourceService;
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Create a new SourceService instance with the specified parameters.
     *
     * @param serviceDetail the details of the service registered on the Gateway
     * @param serviceHandlerValidator the configuration object to validate the services configuration
     * @param operationsStatusRegister used to set statuses relating to lifecycle stages of service
     * @param sourceUpdatesStatusRegister used to update status relating to the stream of topic updates from source
     * @param configRegister register holding the configuration objects used by the gateway
     * @param gatewayServiceMeter service metric register
     * @param coreSourceService contains the core functionality of source service
     * @param scheduledExecutorService executorService used by the framework to execute the
     * {@link InternalServiceHandler}
     */
    public SourceService(
        ServiceDetail serviceDetail,
        ServiceHandlerValidator serviceHandlerValidator,
        OperationsStatusRegister operationsStatusRegister,
        SourceUpdatesStatusRegister sourceUpdatesStatusRegister,
        ConfigRegister configRegister,
        GatewayServiceMeter gatewayServiceMeter,
        CoreSourceService coreSourceService,
        ScheduledExecutorService scheduledExecutorService) {

        // The base class receives the validator and status register in a different order than this
        // constructor takes them.
        super(
            serviceDetail,
            operationsStatusRegister,
            serviceHandlerValidator,
            sourceUpdatesStatusRegister,
            configRegister,
            gatewayServiceMeter
        );
        this.coreSourceService = coreSourceService;
        this.scheduledExecutorService = scheduledExecutorService;
        // A new service starts in INITIAL until start() moves it to ACTIVE or PAUSED.
        setState(ServiceState.INITIAL);
    }

    @Override
    public synchronized CompletableFuture<?> start() {
        LOG.debug("Starting {}", this);

        final CompletableFuture<?> resultCf = new CompletableFuture<>();
        final CompletableFuture<?> initializeServiceHandlerCf;

        // Initialize the service handler.
        try {
            // A synchronous failure here, such as an InvalidConfigurationException from
            // createSourceHandler, is caught below, whereas an asynchronous failure surfaces in
            // the ACTIVE branch.
            initializeServiceHandlerCf = initializeServiceHandler();
        }
        catch (Exception ex) {
            LOG.error("Failed to initialize service {}. It will be paused.", this, ex);
            // The returned future fails only after the pause finishes, whatever the pause's own
            // outcome, so callers see the service already paused.
            pause(ServiceHandler.PauseReason.APPLICATION_ERROR)
                .whenComplete((result, throwable) -> resultCf.completeExceptionally(ex));

            return resultCf;
        }

        // Only ACTIVE and PAUSED are handled; any other configured state leaves resultCf
        // incomplete.
        final ServiceConfigState serviceConfigState = getServiceCoreConfig().getState();

        if (ServiceConfigState.ACTIVE.equals(serviceConfigState)) {
            // Set the state to be ACTIVE. Even though it may get PAUSED if we meet some application errors during the
            // start, it's okay.
            setState(ServiceState.ACTIVE);

            // Start the service handler once the initialize method of the handler is completed successfully.
            initializeServiceHandlerCf
                .thenCompose(x -> startServiceHandler())
                .whenComplete((result, ex) -> {
                    // This covers a failure in either the core initialize stage or the handler
                    // start, because thenCompose propagates the first failure.
                    if (ex != null) {
                        LOG.error("Failed to start service {}. It will be paused.", this, ex);
                        pause(ServiceHandler.PauseReason.APPLICATION_ERROR)
                            .whenComplete((paused, throwable) -> resultCf.completeExceptionally(ex));
                    }
                    else {
                        LOG.info("Started service {}", this);
                        resultCf.complete(null);
                    }
                });
        }
        else if (ServiceConfigState.PAUSED.equals(serviceConfigState)) {
            /*
             * Set the service state to PAUSED in case the configured state is PAUSED.
             */
            pause(ServiceHandler.PauseReason.REQUESTED).whenComplete((result, ex) -> resultCf.complete(null));
        }
        return resultCf;
    }

    /**
     * Pause the service.
     *
     * @param pauseReason the reason for the pause
     * @return {@link CompletableFuture} which is completed once the pause service is done. This returns true if the
     * source service is paused, false otherwise.
     */
    @Override
    public synchronized CompletableFuture<Boolean> pause(final ServiceHandler.PauseReason pauseReason) {
        return super.pause(pauseReason)
            .whenComplete((paused, ex) -> {
                // Topics are removed only when the pause took effect and initialization finished.
                // paused can be null when the base pause failed.
                if (paused != null && paused && isInitialized()) {
                    coreSourceService.checkAndRemoveTopics(pauseReason);
                }
            });
    }

    /**
     * Resume the service.
     *
     * @param resumeReason the reason for resume
     * @return {@link CompletableFuture} which is completed once the resume of service is done. This returns true when
     * the source service is resumed, false otherwise.
     */
    @Override
    public synchronized CompletableFuture<Boolean> resume(final ServiceHandler.ResumeReason resumeReason) {
        // The core service resumes only after the base resume succeeded; false short-circuits
        // without touching it.
        return super.resume(resumeReason).thenCompose(resumed -> {
            if (!resumed) {
                return CompletableFuture.completedFuture(false);
            }

            return coreSourceService
                .resume(resumeReason)
                .handle((result, ex) -> {
                    if (ex != null) {
                        LOG.error(
                            "Error occurred when resuming service '{}'. Hence, pausing it back.",
                            this,
                            ex);

                        // The pause future is not awaited, so the returned false may arrive before
                        // the service is paused again.
                        pause(ServiceHandler.PauseReason.APPLICATION_ERROR);
                        return false;
                    }
                    return true;
                });
        });
    }

    /**
     * The service handler requires the underlying core source service to be initialized. This returns a future that is
     * complete once the core source service is initialized.
     */
    @Override
    protected final synchronized CompletableFuture<ServiceHandler> initializeServiceHandler()
        throws InvalidConfigurationException {

        // Runs under the service lock, so a second start cannot interleave handler creation and
        // registration.
        final SourceHandler sourceHandler = createSourceHandler();

        // The handler is installed before the core initialize completes, so it exists even if
        // initialization later fails.
        setServiceHandler(new InternalServiceHandler(
            sourceHandler,
            scheduledExecutorService
        ));

        registerServiceHandler(sourceHandler);

        return coreSourceService
            .initialize(sourceHandler)
            .thenApply(x -> {
                // Marked initialized only after the core service succeeds, which controls topic
                // removal in pause().
                setInitialized();

                return sourceHandler;
            });
    }

    @Override
    public synchronized CompletableFuture<?> shutdown() {
        // Both shutdowns begin before either is awaited, and the combined future fails if either
        // part fails.
        final CompletableFuture<?> superShutdownCf = super.shutdown();
        final CompletableFuture<?> coreSourceServiceShutdownCf = coreSourceService.shutdown();
        return CompletableFuture.allOf(
            superShutdownCf,
            coreSourceServiceShutdownCf
        );
    }

    /**
     * Creates a {@link SourceHandler}.
     *
     * @return the created {@link SourceHandler}.
     * @throws InvalidConfigurationException if the source handler is not valid
     */
    protected abstract SourceHandler createSourceHandler() throws InvalidConfigurationException;
}
