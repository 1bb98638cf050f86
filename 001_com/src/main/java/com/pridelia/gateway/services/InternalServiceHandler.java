/*
 * Wraps a framework service handler so that its start, pause, resume and stop calls run on the
 * supplied scheduled executor, with each call into the wrapped handler made while holding this
 * object's monitor. Every lifecycle method goes through performServiceOperation, which returns a
 * future that follows the wrapped operation's own future. It also fills a second future with the
 * same outcome, which a background task waits on so it can log a warning if the operation fails or
 * runs past the timeout.
 */
package com.pridelia.gateway.services;

import com.pridelia.gateway.util.Util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service handlers for the gateway.
 * <p>
 * Decorates the {@link com.pridelia.gateway.framework.ServiceHandler}
 *
 */
@ThreadSafe
public final class InternalServiceHandler implements com.pridelia.gateway.framework.ServiceHandler {
    private static final Logger LOG = LoggerFactory.getLogger(InternalServiceHandler.class);
    /**
     * Read once from a system property; Integer.getInteger falls back to 120000 ms when the
     * property is absent or not a valid integer.
     */
    private static final Integer SERVICE_OPERATION_TIMEOUT_MS =
        Integer.getInteger("gateway.service.operation.timeout.ms", 120_000);
    /**
     * Each call on the wrapped handler is made inside synchronized (this) in
     * performServiceOperation, so two lifecycle calls never enter it at the same time.
     */
    @GuardedBy("this")
    private final com.pridelia.gateway.framework.ServiceHandler serviceHandler;
    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * @param serviceHandler invoked by the handler
     * @param scheduledExecutorService executor on which the service handler operations are run
     */
    public InternalServiceHandler(
        com.pridelia.gateway.framework.ServiceHandler serviceHandler,
        ScheduledExecutorService scheduledExecutorService) {
        this.serviceHandler = serviceHandler;
        this.scheduledExecutorService = scheduledExecutorService;
    }

    @Override
    public CompletableFuture<?> start() {
        return performServiceOperation("Start", serviceHandler::start);
    }

    @Override
    public CompletableFuture<?> pause(PauseReason reason) {
        return performServiceOperation("Pause", () -> serviceHandler.pause(reason));
    }

    @Override
    public CompletableFuture<?> resume(ResumeReason reason) {
        return performServiceOperation("Resume", () -> serviceHandler.resume(reason));
    }

    @Override
    public CompletableFuture<?> stop() {
        return performServiceOperation("Stop", serviceHandler::stop);
    }

    /**
     * @return wrapped {@link com.pridelia.gateway.framework.ServiceHandler}
     */
    public com.pridelia.gateway.framework.ServiceHandler get() {
        return serviceHandler;
    }

    private CompletableFuture<?> performServiceOperation(
        final String operationName,
        final Supplier<CompletableFuture<?>> serviceOperation) {
        // Carries the same outcome as the operation, completing with null on success, and is read
        // only by the watchdog task below.
        final CompletableFuture<?> serviceHandlerOpFuture = new CompletableFuture<>();
        final CompletableFuture<?> operationResultCf = CompletableFuture.supplyAsync(() -> {
           try {
               final CompletableFuture<?> operationResult;
               synchronized (this) {
                   operationResult = serviceOperation.get();
                   operationResult.whenComplete((result, ex) -> {
                      if (ex != null) {
                          serviceHandlerOpFuture.completeExceptionally(ex);
                      } else {
                          serviceHandlerOpFuture.complete(null);
                      }
                   });
               }
               // The returned future is the handler's own, so the caller sees its real result or
               // failure.
               return operationResult;
           } catch (Exception ex) {
               serviceHandlerOpFuture.completeExceptionally(ex);
               return Util.getCfWithException(ex);
           }
        }, scheduledExecutorService)
            .thenCompose(future -> future);
        // Runs on the common ForkJoinPool and blocks a thread there for up to the timeout; it only
        // logs and never changes the future handed back to the caller.
        CompletableFuture.runAsync(() -> {
            try {
                serviceHandlerOpFuture.get(SERVICE_OPERATION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ex) {
                // A timeout only logs a warning: the operation keeps running and the caller's
                // future still waits for it.
                LOG.warn("'{}' operation in service handler {} has not yet completed in {}ms.",
                         operationName, serviceHandler, SERVICE_OPERATION_TIMEOUT_MS, ex);
            } catch (InterruptedException | ExecutionException ex) {
                // ExecutionException carries the failure of the operation's own future.
                LOG.warn("Error occurred while executing '{}' operation in service handler {}", operationName,
                         serviceHandler, ex);
            }
        });
        return operationResultCf;
    }
}
