/*
 * Builds a fully wired sink service from its core configuration. The constructor keeps
 * collaborators that every created service shares, and create assembles per-service objects around
 * them. Each call generates a new random service id and builds one service definition and one
 * topic subscriber. The same subscriber goes to both the handler function and the service, so both
 * act on one subscription. Status registers are new for each call, while the client, subscription
 * register, executor, validator, config register and meter registry are reused. Metrics fall back
 * to a no-op meter when the meter registry yields null.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.ServiceDefinitionImpl;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.SinkFrameworkConfig;
import com.pridelia.gateway.config.model.latest.SinkServiceCoreConfig;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.metrics.sink.NoopSinkMeter;
import com.pridelia.gateway.metrics.sink.SinkMeterImpl;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceFactory;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.services.source.ServiceOperationsStatusRegister;
import com.pridelia.gateway.status.DiffusionSubscriptionStatusRegister;
import com.pridelia.gateway.status.SinkUpdatesStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * Creates instances of {@link SinkService}.
 */
@ThreadSafe
public final class SinkServiceFactory extends ServiceFactory<SinkServiceCoreConfig> {
    private final GatewayApplication gatewayApplication;
    private final ServiceHandlerValidator serviceHandlerValidator;
    private final DiffusionClient diffusionClient;
    /**
     * Shared by every topic subscriber this factory creates, unlike the subscription status
     * register, which is new per service.
     */
    private final DiffusionSubscriptionRegister diffusionSubscriptionRegister;
    private final ScheduledExecutorService scheduledExecutorService;
    private final ConfigRegister configRegister;
    private final GatewayMeterRegistry gatewayMeterRegistry;

    /**
     * The shared config register goes to the base class, which create later queries through
     * getSharedConfig by name.
     */
    public SinkServiceFactory(
        final SharedConfigRegister sharedConfigRegister,
        final GatewayApplication gatewayApplication,
        final ServiceHandlerValidator serviceHandlerValidator,
        final DiffusionClient diffusionClient,
        final DiffusionSubscriptionRegister diffusionSubscriptionRegister,
        final ScheduledExecutorService scheduledExecutorService,
        final ConfigRegister configRegister,
        final GatewayMeterRegistry gatewayMeterRegistry) {
        super(sharedConfigRegister);
        this.gatewayApplication = gatewayApplication;
        this.serviceHandlerValidator = serviceHandlerValidator;
        this.diffusionClient = diffusionClient;
        this.diffusionSubscriptionRegister = diffusionSubscriptionRegister;
        this.scheduledExecutorService = scheduledExecutorService;
        this.configRegister = configRegister;
        this.gatewayMeterRegistry = gatewayMeterRegistry;
    }

    @Override
    public SinkService<SinkServiceCoreConfig> create(
        final String serviceName,
        final String description,
        final SinkServiceCoreConfig serviceConfig,
        final ServiceType serviceType,
        final Gateway.RequestStream requestStream) {
        // Can be null; the final constructor argument below picks a no-op meter in that case
        // instead of failing.
        final MeterRegistry meterRegistry = gatewayMeterRegistry.getMeterRegistry();
        final SinkFrameworkConfig frameworkConfig = serviceConfig.getFrameworkConfig();
        // A fresh id on every call, so recreating a service under the same name gives it a
        // different id.
        final UUID serviceId = UUID.randomUUID();
        // The shared configuration is resolved by the name held in the service config.
        final ServiceDefinitionImpl serviceDefinition = new ServiceDefinitionImpl(
            serviceName,
            serviceId,
            serviceType,
            getSharedConfig(serviceConfig.getSharedConfigName()),
            serviceConfig.getApplicationConfig());
        // Built once and passed twice below, to the handler function and to the service, so both
        // use the same subscription state.
        final DiffusionTopicSubscriber diffusionTopicSubscriber = new DiffusionTopicSubscriber(
            diffusionClient,
            new DiffusionSubscriptionStatusRegister(),
            diffusionSubscriptionRegister,
            frameworkConfig.getDiffusionTopicSelector(),
            serviceName,
            serviceId);

        // Status registers are new objects per service, while the executor, validator and config
        // register are shared by all services from this factory.
        return new SinkServiceImpl(
            new ServiceDetail(
                serviceDefinition,
                requestStream,
                description
            ),
            new ServiceOperationsStatusRegister(serviceName),
            new SinkHandlerFunction(
                gatewayApplication,
                serviceDefinition,
                diffusionTopicSubscriber),
            diffusionTopicSubscriber,
            frameworkConfig,
            serviceHandlerValidator,
            scheduledExecutorService,
            new SinkUpdatesStatusRegister(),
            configRegister,
            meterRegistry == null
                ? new NoopSinkMeter()
                : new SinkMeterImpl(meterRegistry, serviceName));
    }
}
