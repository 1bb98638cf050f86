/*
 * Base class for configurable gateway services. It holds a service's identity and collaborators,
 * tracks its lifecycle state, and drives pause and resume of an underlying service handler. Pause
 * and resume run under the instance lock and keep a set of pause reasons. A resume proceeds only
 * when the reasons it clears leave that set empty, or when it is explicitly REQUESTED. Every state
 * change is recorded in a meter and persisted through the config register, and statuses the
 * application reports are turned into pause or resume requests by reportStatus. Subclasses supply
 * handler initialization and the configuration class, and they set the handler and the initialized
 * flag through the protected setters.
 */
package com.pridelia.gateway.services;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.ServiceConfigState;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceHandler.PauseReason;
import com.pridelia.gateway.framework.ServiceHandler.ResumeReason;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.GatewayServiceMeter;
import com.pridelia.gateway.operations.OperationsStatusRegister;
import com.pridelia.gateway.status.UpdatesStatusRegisterImpl;
import com.dortaria.diffusion.gateway.DiffusionGateway;
import com.dortaria.diffusion.gateway.Gateway;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A gateway service represents a gateway component that can be configured and report statuses. See {@link FrameworkService}.
 */
@ThreadSafe
public abstract class GatewayService<T extends ServiceCoreConfiguration> implements FrameworkService, StateHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GatewayService.class);

    /**
     * Collaborators fixed at construction. Name, type, id, description and request stream all come
     * from serviceDetail.
     */
    private final ServiceDetail serviceDetail;
    private final OperationsStatusRegister operationsStatusRegister;
    private final ServiceHandlerValidator serviceHandlerValidator;
    private final UpdatesStatusRegisterImpl updatesStatusRegister;
    private final ConfigRegister configRegister;
    private final GatewayServiceMeter gatewayServiceMeter;

    /**
     * Last status given to reportStatus. It is null until the first report and is cleared by a
     * REQUESTED resume. getStatuses appends it after the register statuses.
     */
    @GuardedBy("this") private Gateway.StatusItem statusItem;
    /**
     * Written only through setState, so it is null until the first state change.
     */
    @GuardedBy("this") private volatile ServiceState serviceState;
    /**
     * Reasons the service is currently held paused for. Each time the set is published to
     * operationsStatusRegister it is first copied into an unmodifiable snapshot, so later changes
     * do not reach the register.
     */
    @GuardedBy("this") private final Set<PauseReason> pausedReasons = Collections.synchronizedSet(new HashSet<>(3));
    /**
     * Null until setServiceHandler is called. shutdown tolerates null, but pause and resume on an
     * initialized service dereference it.
     */
    @GuardedBy("this") private InternalServiceHandler serviceHandler;
    /**
     * Read without the lock by isInitialized. While false, pause only changes state and reasons,
     * and resume initializes and starts the handler instead of resuming it.
     */
    private volatile boolean initialized = false;

    protected GatewayService(
        ServiceDetail serviceDetail,
        OperationsStatusRegister operationsStatusRegister,
        ServiceHandlerValidator serviceHandlerValidator,
        UpdatesStatusRegisterImpl updatesStatusRegister,
        ConfigRegister configRegister,
        GatewayServiceMeter gatewayServiceMeter) {
        this.serviceDetail = serviceDetail;
        this.operationsStatusRegister = operationsStatusRegister;
        this.serviceHandlerValidator = serviceHandlerValidator;
        this.updatesStatusRegister = updatesStatusRegister;
        this.configRegister = configRegister;
        this.gatewayServiceMeter = gatewayServiceMeter;
    }

    /**
     * Returns the service name.
     *
     * @return String.
     */
    @Override
    public final String getName() {
        return serviceDetail.getName();
    }

    /**
     * Returns the service description.
     *
     * @return String.
     */
    @Override
    public String getDescription() {
        return serviceDetail.getDescription();
    }

    /**
     * Returns the service type
     *
     * @return String
     */
    @Override
    public final String getType() {
        return serviceDetail.getType();
    }

    /**
     * Returns the service ID.
     *
     * @return UUID
     */
    @Override
    public UUID getId() {
        return serviceDetail.getId();
    }

    /**
     * Returns the raw core config of the service.
     */
    @Override
    public final String getRawCoreConfiguration() {
        // Looked up by name and type in the config register on every call rather than cached.
        return configRegister.getRawCoreServiceConfiguration(getName(),getType());
    }

    /**
     * Returns Request stream.
     *
     * @return {@link Gateway.RequestStream}
     */
    @Override
    public Gateway.RequestStream getRequestStream() {
        return serviceDetail.getRequestStream();
    }

    /**
     * Requests service to set status to given status. A red status pauses the service; a green or amber status
     * after a red one resumes it.
     */
    @Override
    public final synchronized CompletableFuture<ServiceState> reportStatus(Status status, String title, String description) {
        final CompletableFuture<?> operationCf;
        // RED always leads to a pause with APPLICATION_ERROR, even when the service is already
        // paused; that path just adds the reason.
        if (Status.RED.equals(status)) {
            operationCf = pause(PauseReason.APPLICATION_ERROR);
        } else if ((Status.GREEN.equals(status) || Status.AMBER.equals(status))
            && statusItem != null && statusItem.getLevel().equals(Gateway.StatusItem.Level.RED)) {
            // GREEN or AMBER resumes only when the previous report was RED. For example, a RED
            // report followed by an AMBER one removes APPLICATION_ERROR, but if DISCONNECTED is
            // still among the pause reasons the service stays paused.
            operationCf = resume(ResumeReason.APPLICATION_RECOVERED);
        } else {
            // Any other combination changes nothing, so an already-completed future lets the
            // status update below run straight away.
            operationCf = new CompletableFuture<>();
            operationCf.complete(null);
        }
        final CompletableFuture<ServiceState> serviceStateCf = new CompletableFuture<>();
        // The status item is replaced only after the pause or resume finishes, whether or not it
        // failed. While the operation is running, the RED check above still sees the previous
        // report.
        operationCf.whenComplete((state, ex) -> {
            synchronized (this) {
                // The status is mapped to a level by matching enum constant names.
                statusItem = DiffusionGateway.newStatusItem(
                    Gateway.StatusItem.Level.valueOf(status.name()),
                    Instant.now(),
                    title,
                    description
                );
            }
            serviceStateCf.complete(serviceState);
        });
        return serviceStateCf;
    }

    /**
     * Returns the state of the service
     *
     * @return ServiceState
     */
    @Override
    public final synchronized ServiceState getState() {
        return serviceState;
    }

    @Override
    public synchronized CompletableFuture<Boolean> pause(PauseReason pauseReason) {
        // Counted for every pause request, including those that find the service already paused.
        gatewayServiceMeter.incrementPauseRequestTotalCounter(pauseReason);
        return invokePauseOperation(pauseReason)
            .whenComplete((result, ex) -> {
                // Published after the operation completes, including the already-paused path, so
                // the register also sees a reason added to a paused service.
                operationsStatusRegister.registerPauseStatus(Collections.unmodifiableSet(new HashSet<>(pausedReasons)));
            });
    }

    @Override
    public synchronized CompletableFuture<Boolean> resume(ResumeReason resumeReason) {
        gatewayServiceMeter.incrementResumeRequestTotalCounter(resumeReason);
        // The resume path publishes the remaining pause reasons itself when a resume is refused,
        // and registers the resume status when it succeeds.
        return invokeResumeOperation(resumeReason);
    }

    @Override
    public synchronized CompletableFuture<?> shutdown() {
        // The state becomes STOPPED even when no handler was ever set.
        setState(ServiceState.STOPPED);
        if (serviceHandler == null) {
            return CompletableFuture.completedFuture(null);
        }
        // Whether stop succeeds or fails, the meters are removed and the handler is unregistered
        // from the validator, which undoes registerServiceHandler.
        return serviceHandler
            .stop()
            .whenComplete((result, ex) -> {
                gatewayServiceMeter.removeMeters();
                final ServiceHandler serviceHandler;
                synchronized (this) {
                    // The callback runs outside the synchronized shutdown, so the field is read
                    // under the lock. The validator receives whatever the internal handler's get()
                    // returns.
                    serviceHandler = this.serviceHandler.get();
                }
                serviceHandlerValidator.remove(serviceHandler);
            });
    }

    @Override
    public String toString() {
        return serviceDetail.toString();
    }

    /**
     * Collects and returns statuses
     *
     * @return List of {@link Gateway.StatusItem}
     */
    public synchronized List<Gateway.StatusItem> getStatuses() {
        // Returns a new list ordered as operations statuses, then update statuses, then the last
        // reported status.
        List<Gateway.StatusItem> statusItems = new ArrayList<>(operationsStatusRegister.getStatuses());
        statusItems.addAll(updatesStatusRegister.getStatuses());
        if (statusItem != null) {
            statusItems.add(statusItem);
        }
        return statusItems;
    }

    /**
     * Returns the core configuration of the service.
     *
     * @return T extends ServiceCoreConfiguration
     */
    public final T getServiceCoreConfig() {
        // Cast to the subclass's configuration class; this fails with ClassCastException if the
        // register holds another type.
        return getCoreConfigurationClass().cast(
            configRegister.getServiceCoreConfiguration(getName(),getType()));
    }

    protected final synchronized void setState(ServiceState state) {
        // The meter is updated before the field, and no lock is taken other than this method's.
        gatewayServiceMeter.setStateMeter(state);
        serviceState = state;
        LOG.debug("State of service {} is set to {}", this, state);
    }

    protected final void registerServiceHandler(ServiceHandler serviceHandler) {
        // Takes no lock on this service. The validator decides whether the handler may be
        // registered.
        serviceHandlerValidator.validateAndRegister(serviceHandler);
    }

    protected final synchronized CompletableFuture<?> startServiceHandler() {
        // Requires setServiceHandler to have been called first; a null handler throws
        // NullPointerException here.
        return serviceHandler.start();
    }

    protected final synchronized void setServiceHandler(InternalServiceHandler serviceHandler) {
        this.serviceHandler = serviceHandler;
    }

    protected abstract CompletableFuture<ServiceHandler> initializeServiceHandler() throws InvalidConfigurationException;

    protected abstract Class<T> getCoreConfigurationClass();

    /**
     * Removes the pause reasons cleared by the given resume reason and checks whether the service may resume.
     */
    boolean itsFineToResume(ResumeReason resumeReason) {
        // Mutates pausedReasons even when it returns false. For example, with {DISCONNECTED,
        // APPLICATION_ERROR}, a CONNECTED reason removes DISCONNECTED, which leaves
        // {APPLICATION_ERROR}, so the result is false.
        switch (resumeReason) {
            case CONNECTED:
            case RECOVERED:
                pausedReasons.remove(PauseReason.DISCONNECTED);
                break;
            // A REQUESTED resume overrides every pause reason, so it always allows the resume.
            case REQUESTED:
                pausedReasons.clear();
                return true;
            case APPLICATION_RECOVERED:
                pausedReasons.remove(PauseReason.APPLICATION_ERROR);
                break;
            // Any resume reason without a case here is rejected with AssertionError.
            default:
                throw new AssertionError("Unexpected resume reason: " + resumeReason);
        }
        return pausedReasons.isEmpty();
    }

    protected final boolean isInitialized() {
        return initialized;
    }

    protected final void setInitialized() {
        initialized = true;
    }

    private CompletableFuture<Boolean> invokePauseOperation(PauseReason pauseReason) {
        // An already-paused service only records the extra reason. Its state and handler are left
        // untouched, and the result is false.
        if (ServiceState.PAUSED.equals(getState())) {
            LOG.info("{} is already paused", this);
            pausedReasons.add(pauseReason);
            return CompletableFuture.completedFuture(false);
        }
        // The state is set and persisted before the handler is asked to pause.
        setPausedState(pauseReason);
        // Before initialization there is no handler to pause, so only the state and reasons change
        // and the result is true.
        if (!initialized) {
            return CompletableFuture.completedFuture(true);
        }
        final CompletableFuture<Boolean> pausedCf = new CompletableFuture<>();
        // A handler failure is only logged and the result is still true; the service stays PAUSED.
        serviceHandler.pause(pauseReason)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.warn("Pausing service handler failed for service {}", this, ex);
                }
                pausedCf.complete(true);
            });
        return pausedCf;
    }

    private CompletableFuture<Boolean> invokeResumeOperation(ResumeReason resumeReason) {
        // A service that is not paused ignores the resume, and its pause reasons are not touched.
        if (!ServiceState.PAUSED.equals(getState())) {
            LOG.info("{} is not in paused state. So, ignoring resume.", this);
            return CompletableFuture.completedFuture(false);
        }
        // A refused resume has still removed the reasons it clears, so the remaining set is
        // published.
        if (!itsFineToResume(resumeReason)) {
            LOG.info("{} is in paused state due to reason '{}'. So, ignoring resume.", this, pausedReasons);
            operationsStatusRegister.registerPauseStatus(Collections.unmodifiableSet(new HashSet<>(pausedReasons)));
            return CompletableFuture.completedFuture(false);
        }
        LOG.debug("Resuming {}", this);

        // The state becomes ACTIVE and is persisted before the handler is resumed or started. Both
        // failure paths below return it to PAUSED with APPLICATION_ERROR.
        setResumedState();

        final CompletableFuture<?> resumeCf;
        try {
            // On the first resume of an uninitialized service, the subclass initializes the
            // handler, which is then started under the lock. This path does not set the
            // initialized flag itself.
            if (!initialized) {
                resumeCf = initializeServiceHandler()
                    .thenCompose(x -> {
                        synchronized (this) {
                            return serviceHandler.start();
                        }
                    });
            } else {
                resumeCf = serviceHandler.resume(resumeReason);
            }
        } catch (Exception ex) {
            setPausedState(PauseReason.APPLICATION_ERROR);
            throw new GatewayServiceException("Failed to resume service: " + this, ex);
        }

        final CompletableFuture<Boolean> finalResult = new CompletableFuture<>();
        // Asynchronous failure yields false and a paused service. Success registers the resume
        // status with its reason and yields true.
        resumeCf.whenComplete((result, ex) -> {
            if (ex != null) {
                setPausedState(PauseReason.APPLICATION_ERROR);
                LOG.warn("Error occurred when resuming {}", this, ex);
                finalResult.complete(false);
            } else {
                operationsStatusRegister.registerResumeStatus(resumeReason);
                finalResult.complete(true);
            }
        });

        // A REQUESTED resume clears the last report at once, before the handler finishes. Because
        // of this, an old RED no longer shows, and a later GREEN does not trigger another resume.
        if (ResumeReason.REQUESTED.equals(resumeReason)) {
            statusItem = null;
        }
        return finalResult;
    }

    private void setPausedState(PauseReason reason) {
        // The reason is added before the state changes. A persistence failure is only logged, so
        // the in-memory state and the stored state can differ.
        pausedReasons.add(reason);
        setState(ServiceState.PAUSED);
        try {
            configRegister.changeServiceState(serviceDetail.getName(), serviceDetail.getType(), ServiceConfigState.PAUSED);
        } catch (IOException ex) {
            LOG.error("Failed to persist config change when pausing {}", this, ex);
        }
    }

    private void setResumedState() {
        // As with pausing, a persistence failure leaves the in-memory state ACTIVE and is only
        // logged.
        setState(ServiceState.ACTIVE);
        try {
            configRegister.changeServiceState(serviceDetail.getName(), serviceDetail.getType(), ServiceConfigState.ACTIVE);
        } catch (IOException ex) {
            LOG.error("Failed to persist config change when resuming {}", this, ex);
        }
    }
}
