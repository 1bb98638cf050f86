/*
 * Answers management requests from the server: listing and invoking operations, and adding,
 * updating or removing services through the registers held by the parent stream. Each service
 * change runs on the given executor and looks up the request handler for the service type. It
 * responds as soon as the handler yields the service, then saves the config register's schema and
 * config to the gateway; add and update then also start the service if it is still in its initial
 * state. A failure from the handler reaches a final whenComplete, which logs it and fails the
 * responder with the cause's message. Save and start errors are logged and turned into a null
 * result, so they never reach the responder.
 */
package com.pridelia.gateway.client;

import com.pridelia.gateway.cache.DiffusionValueCacheProvider;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.operations.OperationsHandler;
import com.pridelia.gateway.services.FrameworkService;
import com.pridelia.gateway.services.GatewayService;
import com.pridelia.gateway.services.ServiceRegistersAggregator;
import com.pridelia.gateway.services.ServiceRequestHandler;
import com.pridelia.gateway.services.ServiceTypeRegister;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link Gateway.ServiceRequestStream}, to handle Management streams
 * for dynamically changing the configuration of Gateway server from the Diffusion server.
 */
@NotThreadSafe
public final class DynamicServiceRequestStream extends AbstractServiceRequestStream {
    private static final Logger LOG = LoggerFactory.getLogger(DynamicServiceRequestStream.class);

    /**
     * Runs operation invocations and every service change, including the start step after a save,
     * so the calling thread only sets up the chain and returns.
     */
    private final ScheduledExecutorService executorService;

    /**
     * Construct a {@link DynamicServiceRequestStream} with required parameters.
     *
     * @param configRegister
     *         The {@link ConfigRegister} where local configuration will be stored.
     * @param serviceRegistersAggregator
     *         The aggregated {@link ServiceRegistersAggregator} where all configured services are registered
     * @param serviceTypeRegister
     *         The {@link ServiceTypeRegister} to access the required {@link ServiceRequestHandler}
     * @param startupConfigurationRegisterer
     *         The {@link StartupConfigurationRegisterer} for deploying new services
     * @param operationsHandler
     *         The {@link OperationsHandler} to handle operations
     * @param hiddenFieldHandler
     *         The {@link HiddenFieldHandler} to handle any hidden fields
     * @param executorService
     *         The {@link ScheduledExecutorService} that will be used by this stream if any processing cannot be completed quickly.
     * @param diffusionValueCacheProvider
     *         The {@link DiffusionValueCacheProvider} to have local cache of Diffusion topics
     */
    public DynamicServiceRequestStream(ConfigRegister configRegister,
                                       ServiceRegistersAggregator serviceRegistersAggregator,
                                       ServiceTypeRegister serviceTypeRegister,
                                       StartupConfigurationRegisterer startupConfigurationRegisterer,
                                       OperationsHandler operationsHandler,
                                       HiddenFieldHandler hiddenFieldHandler,
                                       ScheduledExecutorService executorService,
                                       DiffusionValueCacheProvider diffusionValueCacheProvider) {
        super(
            configRegister,
            serviceRegistersAggregator,
            serviceTypeRegister,
            startupConfigurationRegisterer,
            operationsHandler,
            hiddenFieldHandler,
            diffusionValueCacheProvider);
        this.executorService = executorService;
    }

    @Override
    public void getOperations(Gateway.OperationsResponder responder) {
        // Without an operations handler the server receives an empty list rather than a failure.
        OperationsHandler operationsHandler = getOperationsHandler();
        if (operationsHandler == null) {
            responder.respond(Collections.emptyList());
        }
        else {
            responder.respond(operationsHandler.getOperations());
        }
    }

    @Override
    public void getOperationDetail(
        String operationName,
        Gateway.OperationDetailResponder responder) {

        // An unknown operation name yields a null detail, which becomes a failure naming that
        // operation.
        Gateway.OperationDetail operationDetail = getOperationsHandler().getOperationDetail(operationName);

        if (operationDetail == null) {
            responder.fail("Operation detail for '" + operationName + "' not found.");
        }
        else {
            responder.respond(operationDetail);
        }
    }

    @Override
    public void invokeOperation(
        String operationName,
        String input,
        Gateway.InvocationResponder responder) {

        LOG.debug("Received request to invoke '{}' operation", operationName);

        // The inner whenComplete passes the handler's own result or failure to the responder. The
        // outer exceptionally covers an exception thrown while calling invoke, which runAsync
        // wraps in CompletionException; that is why the message is taken from the cause.
        CompletableFuture.runAsync(() -> getOperationsHandler()
            .invoke(operationName, input)
            .whenComplete((result, ex) -> {
                if (ex != null) {
                    responder.fail(ex.getMessage());
                    return;
                }
                responder.respond(result);
            }), executorService)
            .exceptionally(ex -> {
                responder.fail(ex.getCause().getMessage());
                return null;
            });
    }

    @Override
    public void addService(
        String serviceType,
        String serviceName,
        String description,
        String configuration,
        Gateway.AddServiceResponder responder) {

        // The supplier returns the future of sendConfigAndStartService, so the thenCompose below
        // flattens the nested future and whenComplete waits for the save and start.
        CompletableFuture.supplyAsync(() -> {
            LOG.info("Adding service '{}' of type '{}'", serviceName, serviceType);

            ServiceRequestHandler serviceRequestHandler =
                getServiceTypeRegister().get(serviceType);

            FrameworkService frameworkService;
            try {
                frameworkService = serviceRequestHandler.addService(serviceName, description, configuration);
            } catch (InvalidConfigurationException ex) {
                // The checked exception is wrapped so it leaves the supplier. For an invalid
                // configuration, whenComplete sees a CompletionException whose cause is the
                // InvalidConfigurationException, and the responder gets that cause's message.
                throw new CompletionException(ex);
            }

            // The response goes out before the configuration is saved or the service is started;
            // later problems in those steps are only logged.
            responder.respond(frameworkService.getService());

            return sendConfigAndStartService(frameworkService);
        }, executorService)
        .thenCompose(result -> result)
        .whenComplete((result, ex) -> {
            if (ex != null) {
                LOG.error("Failed to add service '{}' of type '{}'", serviceName, serviceType, ex);
                responder.fail(ex.getCause().getMessage());
            } else {
                LOG.info("Completed adding service '{}' of type '{}'", serviceName, serviceType);
            }
        });
    }

    @Override
    public void updateService(
        String serviceType,
        String serviceName,
        String description,
        String configuration,
        Gateway.UpdateServiceResponder responder) {

        CompletableFuture.supplyAsync(() -> {
            LOG.info("Updating service '{}' of type '{}'", serviceName, serviceType);
            ServiceRequestHandler serviceRequestHandler =
                getServiceTypeRegister().get(serviceType);

            try {
                // Here the response waits for the handler's update future to complete, and only
                // then do the save and start run.
                return serviceRequestHandler.updateService(serviceName, description, configuration)
                    .thenCompose(frameworkService -> {
                        responder.respond(frameworkService.getService());
                        return sendConfigAndStartService(frameworkService);
                    });
            } catch (InvalidConfigurationException ex) {
                // Covers the case where updateService throws before returning a future; a future
                // that fails later reaches whenComplete directly.
                throw new CompletionException(ex);
            }
        }, executorService)
        .thenCompose(result -> result)
        .whenComplete((result, ex) -> {
            if (ex != null) {
                LOG.error("Failed to update service '{}' of type '{}'", serviceName, serviceType, ex);
                responder.fail(ex.getCause().getMessage());
            } else {
                LOG.info("Update completed for service '{}' of type '{}'", serviceName, serviceType);
            }
        });
    }

    @Override
    public void removeService(
        String serviceType,
        String serviceName,
        Gateway.RemoveServiceResponder responder) {

        CompletableFuture.supplyAsync(() -> {
            LOG.info("Removing service '{}' of type '{}'", serviceName, serviceType);

            ServiceRequestHandler serviceRequestHandler =
                getServiceTypeRegister().get(serviceType);

            // Removal responds once the handler finishes, then saves the configuration; no start
            // step follows.
            return serviceRequestHandler.removeService(serviceName)
                .thenCompose(frameworkService -> {
                    responder.respond();
                    return saveConfiguration();
                });
        }, executorService)
        .thenCompose(result -> result)
        .whenComplete((result, ex) -> {
            if (ex != null) {
                LOG.error("Failed to remove service '{}' of type '{}'", serviceName, serviceType, ex);
                responder.fail(ex.getCause().getMessage());
            } else {
                LOG.info("Removal of service '{}' of type '{}' completed", serviceName, serviceType);
            }
        });
    }

    /**
     * The lock serialises reading the schema and config and issuing the save across executor
     * threads. It is released once the save future is returned, not when the save completes. A
     * failed save is logged and completes with null.
     */
    private synchronized CompletableFuture<?> saveConfiguration() {
        ConfigRegister configRegister = getConfigRegister();
        return getGateway().saveConfiguration(
            configRegister.getSchema(),
            configRegister.getConfig())
            .exceptionally(ex -> {
                LOG.error("Error occurred when sending updated configuration to gateway server", ex);
                return null;
            });
    }

    /**
     * Only a GatewayService still in ServiceState.INITIAL is started; any other service, or one
     * already past INITIAL, completes at once. thenApplyAsync produces a nested future, which
     * thenCompose flattens. Errors from the save or the start are logged and completed with null.
     */
    private CompletableFuture<?> sendConfigAndStartService(FrameworkService frameworkService) {
        return saveConfiguration()
            .thenApplyAsync(x -> {
                if (frameworkService instanceof GatewayService &&
                    ServiceState.INITIAL.equals(((GatewayService) frameworkService).getState())) {
                    return frameworkService.start();
                }
                return CompletableFuture.completedFuture(null);
            }, executorService)
            .thenCompose(result -> result)
            .exceptionally(ex -> {
                LOG.error("Error occurred when starting {} service", frameworkService, ex);
                return null;
            });
    }
}
