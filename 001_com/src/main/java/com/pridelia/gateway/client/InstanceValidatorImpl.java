/*
 * Checks this instance against the server by sending its configuration mode and identifier hash to
 * the session's Gateway feature. A failure whose cause is a ClusterRoutingException is retried
 * after retryIntervalMs on the scheduler, up to maxRetries more times; other failures, and the
 * last routing failure, complete the caller's future exceptionally with that cause. Every attempt
 * completes the single future made by the public validate.
 */
package com.pridelia.gateway.client;

import com.dortaria.diffusion.client.features.ClusterRoutingException;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * Fields are final and each validate call has its own future, so calls share no changing state.
 */
@ThreadSafe
public final class InstanceValidatorImpl implements InstanceValidator {

    private final ScheduledExecutorService scheduledExecutorService;
    private final Gateway.ConfigurationMode configurationMode;
    private final byte[] identifierHash;
    private final long retryIntervalMs;
    private final int maxRetries;

    public InstanceValidatorImpl(
            final ScheduledExecutorService scheduledExecutorService,
            Gateway.ConfigurationMode configurationMode,
            byte[] identifierHash,
            final long retryIntervalMs,
            final int maxRetries) {
        this.scheduledExecutorService = scheduledExecutorService;
        this.configurationMode = configurationMode;
        this.identifierHash = identifierHash;
        this.retryIntervalMs = retryIntervalMs;
        this.maxRetries = maxRetries;
    }

    @Override
    public CompletableFuture<Gateway.GatewayValidationResponse> validate(final Session currentSession) {
        final CompletableFuture<Gateway.GatewayValidationResponse> validationResponseCf = new CompletableFuture<>();
        final Gateway gateway = currentSession.feature(Gateway.class);
        validate(gateway, identifierHash, validationResponseCf, 0);
        return validationResponseCf;
    }

    /**
     * retryCount counts this attempt, starting at 1. With maxRetries 2, attempts 1 and 2 are
     * rescheduled after a routing failure and attempt 3 gives up, three attempts in all; with
     * maxRetries 0 the first routing failure is final.
     */
    private void validate(
            final Gateway gateway,
            final byte[] hash,
            final CompletableFuture<Gateway.GatewayValidationResponse> validationResponseCf,
            final int retry) {
        final int retryCount = retry + 1;
        gateway
                .validate(configurationMode, hash)
                .whenComplete((result, ex) -> {
                    if (ex == null) {
                        validationResponseCf.complete(result);
                    }
                    else {
                        // The caller's future fails with the cause of ex rather than ex itself, so
                        // it does not carry the outer wrapper.
                        final Throwable cause = ex.getCause();
                        if (cause instanceof ClusterRoutingException) {
                            if (retryCount > maxRetries) {
                                validationResponseCf.completeExceptionally(cause);
                            }
                            else {
                                scheduledExecutorService.schedule(
                                        () -> validate(gateway, hash, validationResponseCf, retryCount),
                                        retryIntervalMs, TimeUnit.MILLISECONDS);
                            }
                        }
                        else {
                            validationResponseCf.completeExceptionally(cause);
                        }

                    }
                });
    }

    @Override
    public Gateway.ConfigurationMode getConfigurationMode() {
        return configurationMode;
    }

    @Override
    public byte[] getIdentifierHash() {
        return identifierHash;
    }
}
