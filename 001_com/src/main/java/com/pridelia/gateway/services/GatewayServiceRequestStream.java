package com.pridelia.gateway.services;

import com.pridelia.gateway.config.HiddenFieldHandler;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.operations.OperationsHandler;
import com.pridelia.gateway.operations.OperationsHandlerProvider;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link Gateway.RequestStream} implementation for {@link GatewayService}.
 */
@ThreadSafe
public final class GatewayServiceRequestStream<T extends ServiceCoreConfiguration> implements Gateway.RequestStream {

    private static final Logger LOG = LoggerFactory.getLogger(GatewayServiceRequestStream.class);

    private final HiddenFieldHandler hiddenFieldHandler;
    private final String serviceName;
    private final String serviceType;
    private final String schema;

    @GuardedBy("this") private OperationsHandler operationsHandler;
    @GuardedBy("this") private GatewayService<T> gatewayService;

    public GatewayServiceRequestStream(
        HiddenFieldHandler hiddenFieldHandler,
        String serviceName,
        String serviceType,
        String schema) {
        this.hiddenFieldHandler = hiddenFieldHandler;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.schema = schema;
    }

    /**
     * Returns service config schema and raw core configuration
     *
     * @param responder {@link Gateway.ConfigurationResponder}
     */
    @Override
    public synchronized void getConfiguration(Gateway.ConfigurationResponder responder) {
        // Configuration requests fail until the owning service has been attached.
        if (gatewayService == null) {
            throw new IllegalStateException("GatewayService is not set");
        }
        responder.respond(
            schema,
            hiddenFieldHandler.hideServiceHiddenFields(
                serviceType,
                gatewayService.getRawCoreConfiguration()));
    }

    /**
     * Returns statuses of the service.
     *
     * @param responder {@link Gateway.StatusResponder}
     */
    @Override
    public synchronized void getStatus(Gateway.StatusResponder responder) {
        responder.respond(gatewayService.getStatuses());
    }

    /**
     * Returns operations of the service, if not exists then empty list.
     *
     * @param responder {@link Gateway.OperationsResponder}
     */
    @Override
    public synchronized void getOperations(Gateway.OperationsResponder responder) {
        // A service without an operations handler reports an empty operation list rather than
        // failing.
        if (operationsHandler == null) {
            responder.respond(Collections.emptyList());
        } else {
            responder.respond(operationsHandler.getOperations());
        }
    }

    /**
     * Returns operation detail of a particular operation, if operation is not found then responds with fail()
     *
     * @param operationName        operation name
     * @param responder {@link Gateway.OperationDetailResponder}
     */
    @Override
    public synchronized void getOperationDetail(String operationName, Gateway.OperationDetailResponder responder) {
        // A missing handler and an unknown operation name both produce the same "not found"
        // failure.
        final Gateway.OperationDetail operationDetail =
            operationsHandler == null ? null : operationsHandler.getOperationDetail(operationName);
        if (operationDetail == null) {
            responder.fail("Operation detail for '" + operationName + "' not found.");
        } else {
            responder.respond(operationDetail);
        }
    }

    /**
     * Invokes the operation asynchronously and responds with its result, or fails with the error message.
     *
     * @param operationName        name of the operation
     * @param input      input JSON for the operation
     * @param responder {@link Gateway.InvocationResponder}
     */
    @Override
    public void invokeOperation(String operationName, String input, Gateway.InvocationResponder responder) {
        LOG.debug("Received request to invoke '{}' operation for {} service", operationName, serviceName);
        synchronized (this) {
            // Services have no operations in STATIC mode
            if (operationsHandler == null) {
                Gateway.RequestStream.super.invokeOperation(operationName, input, responder);
                return;
            }
        }
        // The operation runs off the caller's thread, so the request thread is not blocked while
        // the lock is taken.
        CompletableFuture
            .runAsync(() -> {
                synchronized (this) {
                    operationsHandler
                        .invoke(operationName, input)
                        .whenComplete((result, ex) -> {
                            // Asynchronous failures of the operation are passed to the responder
                            // as their message.
                            if (ex != null) {
                                responder.fail(ex.getMessage());
                            } else {
                                responder.respond(result);
                            }
                        });
                }
            })
            .exceptionally(ex -> {
                LOG.error("Error occurred while invoking operation {}", operationName, ex);
                // Exceptions thrown while starting the invocation reach this handler wrapped by
                // runAsync, so the cause carries the real message.
                responder.fail(ex.getCause().getMessage());
                return null;
            });
    }

    public synchronized void setOperationsHandler(OperationsHandler operationsHandler) {
        this.operationsHandler = operationsHandler;
    }

    public synchronized void setGatewayService(GatewayService<T> gatewayService) {
        this.gatewayService = gatewayService;
    }

    /**
     * Binds the stream to a new instance of its service, as when the service is restarted. An
     * operations handler, if the stream has one, is made again for the new instance.
     *
     * @param restartedService the new instance
     */
    public synchronized void rebind(GatewayService<T> restartedService) {
        if (operationsHandler != null) {
            operationsHandler = OperationsHandlerProvider.createServiceOpHandler(restartedService);
        }
        gatewayService = restartedService;
    }
}
