/*
 * Base for sink services. It builds the sink handler, checks its value type and any payload
 * converter, and then gives the topic subscriber a value stream that feeds updates to the handler.
 * initializeServiceHandler must run before startSinkHandler, because it sets the subscriber's
 * state handler, the value stream and the autoSubscribe flag that starting relies on. Resuming
 * resubscribes every registered selector, shutdown cleans up the subscriber once the base shutdown
 * completes, and statuses merge base and subscription entries.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.InternalPayloadConverter;
import com.pridelia.gateway.InternalSinkServiceProperties;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.ServiceConfigState;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.config.model.latest.SinkFrameworkConfig;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.SinkHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.sink.SinkMeter;
import com.pridelia.gateway.operations.OperationsStatusRegister;
import com.pridelia.gateway.services.FinalSinkServicePropertiesBuilder;
import com.pridelia.gateway.services.GatewayService;
import com.pridelia.gateway.services.InternalServiceHandler;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.services.source.ServiceHandlerFunction;
import com.pridelia.gateway.status.SinkUpdatesStatusRegister;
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
 * @param <T> The type of the {@link ServiceCoreConfiguration}
 */
@ThreadSafe
public abstract class SinkService<T extends ServiceCoreConfiguration> extends GatewayService<T> {
    private static final Logger LOG = LoggerFactory.getLogger(SinkService.class);

    private final ServiceHandlerFunction serviceHandlerFunction;
    private final DiffusionTopicSubscriber diffusionTopicSubscriber;
    private final ScheduledExecutorService scheduledExecutorService;
    private final SinkUpdatesStatusRegister sinkUpdatesStatusRegister;
    private final SinkMeter sinkMeter;
    private final SinkFrameworkConfig sinkFrameworkConfig;
    /**
     * Set in initializeServiceHandler and read in startSinkHandler, both under this monitor.
     */
    @GuardedBy("this")
    private boolean autoSubscribe;

    public SinkService(
        ServiceDetail serviceDetail,
        OperationsStatusRegister operationsStatusRegister,
        ServiceHandlerFunction serviceHandlerFunction,
        DiffusionTopicSubscriber diffusionTopicSubscriber,
        SinkFrameworkConfig sinkFrameworkConfig,
        ServiceHandlerValidator serviceHandlerValidator,
        ScheduledExecutorService scheduledExecutorService,
        SinkUpdatesStatusRegister sinkUpdatesStatusRegister,
        ConfigRegister configRegister,
        SinkMeter sinkMeter) {

        super(
            serviceDetail,
            operationsStatusRegister,
            serviceHandlerValidator,
            sinkUpdatesStatusRegister,
            configRegister,
            sinkMeter);
        this.serviceHandlerFunction = serviceHandlerFunction;
        this.diffusionTopicSubscriber = diffusionTopicSubscriber;
        this.scheduledExecutorService = scheduledExecutorService;
        this.sinkUpdatesStatusRegister = sinkUpdatesStatusRegister;
        this.sinkMeter = sinkMeter;
        this.sinkFrameworkConfig = sinkFrameworkConfig;
    }

    @Override
    public synchronized CompletableFuture<Boolean> resume(ServiceHandler.ResumeReason resumeReason) {
        // Resubscribes only when resume reports true. The returned future completes with the base
        // result and does not wait for subscribeAll. Subscription failures show only in the
        // subscriber's status register.
        return super.resume(resumeReason).whenComplete((resumed, ex) -> {
            if (resumed != null && resumed) {
                diffusionTopicSubscriber.subscribeAll().whenComplete((result, exception) -> {
                    if (exception == null) {
                        LOG.info("Resubscribed to all previously subscribed topics for service '{}'", getName());
                    }
                });
            }
        });
    }

    @Override
    protected synchronized CompletableFuture<ServiceHandler> initializeServiceHandler()
        throws InvalidConfigurationException {
        // Set first, so any later subscribe call can read the service state.
        diffusionTopicSubscriber.setStateHandler(this);

        // The cast assumes the function returns a SinkHandler; any other handler type would throw
        // ClassCastException here.
        SinkHandler<?> sinkHandler = (SinkHandler) serviceHandlerFunction.create(this);
        Class<?> sinkHandlerValueType = sinkHandler.valueType();
        var serviceName = getName();

        // A null value type is rejected before the handler is registered, because later checks and
        // the value stream need it.
        if (sinkHandlerValueType == null) {
            throw new InvalidConfigurationException(
                "'valueType' of sink handler is null for service " + serviceName
            );
        }

        setServiceHandler(new InternalServiceHandler(sinkHandler, scheduledExecutorService));
        registerServiceHandler(sinkHandler);

        InternalSinkServiceProperties internalSinkServiceProperties = FinalSinkServicePropertiesBuilder.build(
            sinkFrameworkConfig,
            sinkHandler.getSinkServiceProperties()
        );
        // Auto-subscribe needs a selector from the framework config; otherwise initialization
        // fails instead of silently not subscribing.
        autoSubscribe = internalSinkServiceProperties.autoSubscribe();
        if (autoSubscribe && Util.isBlank(sinkFrameworkConfig.getDiffusionTopicSelector())) {
            throw new InvalidConfigurationException(
                "Diffusion topic selector to subscribe to is not found for service " + serviceName
            );
        }

        InternalPayloadConverter<?,?> internalPayloadConverter =
            internalSinkServiceProperties.getPayloadConverter();

        if (internalPayloadConverter != null) {
            LOG.info("Using payload converter {} for data transformation for service {}",
                internalPayloadConverter, getName());
            Class <?> outputType = internalPayloadConverter.getOutputType();

            // Example: a handler of type Object accepts a converter producing String. A handler of
            // type String with a converter producing Object is rejected, because
            // String.class.isAssignableFrom(Object.class) is false.
            if (!sinkHandlerValueType.isAssignableFrom(outputType)) {
                throw new InvalidConfigurationException(
                    "Service " + serviceName + " expects a value of type '" +
                        sinkHandlerValueType + "', but the configured converter will produce " +
                        "value of type '" + outputType + "'"
                );
            }
        }


        // Built last, after every check has passed. The AutoUnsubscriber uses the same subscriber,
        // so the stream can drop selectors through it on the scheduled executor.
        diffusionTopicSubscriber.setValueStream(
            new ValueStreamImpl<>(
                new SinkUpdateQueuesPublisher(
                    scheduledExecutorService,
                    sinkHandler,
                    this,
                    sinkUpdatesStatusRegister,
                    sinkFrameworkConfig.getUpdateTimeoutMs(),
                    sinkMeter
                ),
                internalPayloadConverter,
                this,
                sinkHandlerValueType,
                new AutoUnsubscriber(diffusionTopicSubscriber, scheduledExecutorService),
                sinkHandler,
                sinkMeter,
                this.getName()
            )
        );

        return CompletableFuture.completedFuture(sinkHandler);
    }

    @Override
    public synchronized List<Gateway.StatusItem> getStatuses() {
        // Copies the base list so adding subscription statuses does not change it.
        List<Gateway.StatusItem> statuses = new ArrayList<>(super.getStatuses());
        statuses.addAll(diffusionTopicSubscriber.getSubscriptionStatuses());

        return statuses;
    }

    @Override
    public synchronized CompletableFuture<?> shutdown() {
        // Cleanup runs whether the base shutdown succeeded or failed.
        return super.shutdown().whenComplete((result, ex) -> diffusionTopicSubscriber.cleanup());
    }

    /**
     * unsubscribeAll keeps each selector in the service's list, so a later resume can subscribe it
     * again.
     */
    protected final CompletableFuture<?> unSubscribeAll() {
        return diffusionTopicSubscriber.unsubscribeAll();
    }

    protected final synchronized CompletableFuture<?> startSinkHandler() {
        final var serviceConfigState = getServiceCoreConfig().getState();
        var startCf = new CompletableFuture<>();
        if (ServiceConfigState.ACTIVE.equals(serviceConfigState)) {
            // ACTIVE is set before starting, so the subscriber's PAUSED check lets the
            // auto-subscribe go through.
            setState(ServiceState.ACTIVE);
            startServiceHandler().thenCompose(x -> {
                synchronized (this) {
                    // The lock is taken again because this callback may run on another thread
                    // after the outer method returns.
                    if (autoSubscribe) {
                        return diffusionTopicSubscriber.subscribe();
                    }
                    return CompletableFuture.completedFuture(null);
                }
            }).whenComplete((result, ex) -> {
                if (ex != null) {
                    // On failure the service pauses with APPLICATION_ERROR. The start future fails
                    // with the original error only after the pause completes, whatever its
                    // outcome.
                    pause(ServiceHandler.PauseReason.APPLICATION_ERROR).whenComplete((paused, throwable) ->
                        startCf.completeExceptionally(ex));
                } else {
                    startCf.complete(null);
                    LOG.info("Started service {}", this);
                }
            });
        } else if (ServiceConfigState.PAUSED.equals(serviceConfigState)) {
            // A paused configuration counts as a normal start: the future completes successfully
            // even if the pause fails.
            pause(ServiceHandler.PauseReason.REQUESTED).whenComplete((result, ex) -> startCf.complete(null));
        }
        return startCf;
    }
}
