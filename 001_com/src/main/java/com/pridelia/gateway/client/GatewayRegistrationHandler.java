/*
 * Drives a session through startup in three stages, each waiting for the one before: it validates
 * this instance's configuration, then, if passive instances are allowed, waits for a named session
 * lock, and then registers services through the service request stream. A validation result of
 * VALIDATION_FAILED only logs a warning and lets startup go on, while any stage that fails skips
 * the rest and ends the process. Registration failures with DUPLICATE_CLIENT_REGISTRATION are
 * retried on the scheduled executor, and every attempt completes one shared future; other failures
 * end registration at once.
 */
package com.pridelia.gateway.client;

import static com.dortaria.diffusion.gateway.Gateway.GatewayRegistrationException.ErrorCode.DUPLICATE_CLIENT_REGISTRATION;
import static com.dortaria.diffusion.gateway.Gateway.GatewayValidationResponse.VALIDATION_FAILED;
import static java.util.concurrent.CompletableFuture.completedFuture;

import com.pridelia.gateway.services.Framework;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.Session.SessionLockScope;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public final class GatewayRegistrationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GatewayRegistrationHandler.class);
    /**
     * Logged as a warning when validation returns VALIDATION_FAILED; startup goes on regardless.
     */
    private static final String VALIDATION_WARN_MESSAGE =
            "Overall configuration of this instance seems to be different from that "
                    + "of an existing active instance. "
                    + "Hence, this instance might behave differently once it becomes active. "
                    + "This warning message can be ignored if this is expected.";

    private final AbstractServiceRequestStream serviceRequestStream;
    private final ScheduledExecutorService scheduledExecutorService;
    private final InstanceValidator instanceValidator;
    private final Framework framework;
    private final String sessionLockName;
    /**
     * Wait between duplicate-registration retries, and the most retries made after the first
     * attempt, so up to maxRetries + 1 register calls in all.
     */
    private final long retryIntervalMs;
    private final int maxRetries;
    /**
     * When false, no session lock is requested and every instance goes straight to registration.
     */
    private final boolean allowPassiveInstances;

    public GatewayRegistrationHandler(AbstractServiceRequestStream serviceRequestStream,
            ScheduledExecutorService scheduledExecutorService,
            InstanceValidator instanceValidator,
            Framework framework,
            String sessionLockName,
            long retryIntervalMs,
            int maxRetries,
            boolean allowPassiveInstances) {
        this.serviceRequestStream = serviceRequestStream;
        this.scheduledExecutorService = scheduledExecutorService;
        this.instanceValidator = instanceValidator;
        this.framework = framework;
        this.sessionLockName = sessionLockName;
        this.retryIntervalMs = retryIntervalMs;
        this.maxRetries = maxRetries;
        this.allowPassiveInstances = allowPassiveInstances;
    }

    /**
     * Starts the chain and returns at once; the outcome is seen only in the final callback, where
     * ex may be wrapped in a CompletionException, so unwrap finds the real error before it is
     * logged.
     */
    void handle(final Session session) {
        validateInstance(session)
                .thenCompose(ignored -> acquireSessionLockIfRequired(session))
                .thenCompose(lock -> registerServices(session))
                .whenComplete((ignored, ex) -> {
                    if (ex != null) {
                        LOG.error("Gateway Registration Failed; Shutting Down.", unwrap(ex));
                        // The program cannot run without its services: it ends with a failed status, the
                        // framework's shutdown hook shutting it down as this does
                        new Thread(() -> System.exit(1)).start();
                        framework.shutdown();
                    }
                    else {
                        LOG.info("Gateway Registration Completed Successfully.");
                    }
                });
    }

    /**
     * Passes the validator's result on unchanged and only logs; an exceptional result fails the
     * chain and so stops both locking and registration.
     */
    private CompletableFuture<Gateway.GatewayValidationResponse> validateInstance(final Session session) {
        return instanceValidator
                .validate(session)
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOG.error("Error occurred during Gateway client instance validation", ex);
                    }
                    else {
                        if (VALIDATION_FAILED.equals(result)) {
                            LOG.warn(VALIDATION_WARN_MESSAGE);
                        }
                    }
                });
    }

    /**
     * When passive instances are off, an already completed future holding null skips locking.
     * Otherwise registration waits on the returned future, so while another instance with the same
     * lock name is active this one stays passive and registers nothing; the lock value itself is
     * not used later.
     */
    private CompletableFuture<Session.SessionLock> acquireSessionLockIfRequired(final Session session) {
        if (!allowPassiveInstances) {
            return completedFuture(null);
        }

        LOG.info("Attempting to acquire active state. "
                + "If another instance with same ID[{}] as this is already registered with the server, "
                + "this instance will move to passive(waiting) state", sessionLockName);
        return session
                .lock(sessionLockName, SessionLockScope.UNLOCK_ON_SESSION_LOSS)
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOG.error("Error occurred when attempting to acquire session lock for session {}", session, ex);
                    }
                    else {
                        LOG.info("Running as active instance with {} ID.", sessionLockName);
                    }
                });
    }

    private CompletableFuture<Void> registerServices(final Session session) {
        final CompletableFuture<Void> cf = new CompletableFuture<>();
        registerServices(session, cf, 0);
        return cf;
    }

    /**
     * One registration attempt, with retryAttempt counting from 0. Only a cause that is a
     * GatewayRegistrationException with DUPLICATE_CLIENT_REGISTRATION is retried; any other
     * failure completes cf exceptionally at once. With maxRetries 2, attempts 0 and 1 schedule a
     * retry and attempt 2 gives up, three calls in all; with 0, the first duplicate failure is
     * final.
     */
    private void registerServices(final Session session, final CompletableFuture<Void> cf, final int retryAttempt) {
        serviceRequestStream.register(session).whenComplete((result, ex) -> {
            if (ex == null) {
                cf.complete(null);
            }
            else if (ex.getCause() instanceof Gateway.GatewayRegistrationException
                    && DUPLICATE_CLIENT_REGISTRATION.equals(
                    ((Gateway.GatewayRegistrationException) ex.getCause()).getErrorCode())) {
                if (retryAttempt < maxRetries) {
                    if (retryAttempt == 0) {
                        LOG.info("Service registration failed due to {}, Retrying.", DUPLICATE_CLIENT_REGISTRATION);
                    }
                    serviceRequestStream.setInitialStartup();
                    // Each retry runs later as a new task on the scheduler rather than as a nested
                    // call, and completes the same cf.
                    scheduledExecutorService.schedule(
                            () -> registerServices(session, cf, retryAttempt + 1),
                            retryIntervalMs,
                            TimeUnit.MILLISECONDS);
                }
                else {
                    LOG.error("All {} retries to register services with server for {} failed ", maxRetries, session, ex);
                    cf.completeExceptionally(ex);
                }
            }
            else {
                LOG.error("Error occurred when registering services with server for session {}", session, ex);
                cf.completeExceptionally(ex);
            }
        });
    }

    /**
     * Strips CompletionException and ExecutionException layers while a cause exists:
     * CompletionException(ExecutionException(IOException)) gives the IOException, and a wrapper
     * with no cause is returned as it is.
     */
    private static Throwable unwrap(Throwable t) {
        Throwable ex = t;
        while ((ex instanceof CompletionException || ex instanceof ExecutionException) && ex.getCause() != null) {
            ex = ex.getCause();
        }
        return ex;
    }
}
