/*
 * Builds a fully wired HybridService from a hybrid core config. create picks a metrics
 * implementation depending on whether a meter registry is available, derives a sink framework
 * config from the hybrid sink settings, and creates status registers, a service definition with a
 * fresh random id, an internal publisher, a topic subscriber and the publisher, which is
 * optionally wrapped by a custom publisher. The same publisher and internal publisher reach both
 * the hybrid handler function and the core source service. Once the service exists it becomes the
 * internal publisher's state handler, which closes the loop between the two. The injected
 * dependencies are shared by every service the factory creates, while all other objects are new
 * for each create call.
 */
package com.pridelia.gateway.services.hybrid;

import com.pridelia.gateway.ServiceDefinitionImpl;
import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.client.publisher.CustomPublisherFactory;
import com.pridelia.gateway.client.publisher.DiffusionTopicPublisher;
import com.pridelia.gateway.client.publisher.InternalPublisher;
import com.pridelia.gateway.client.publisher.MissingTopicNotificationRequestHandler;
import com.pridelia.gateway.client.publisher.UpdateHandlerFactory;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.CustomPublisherConfig;
import com.pridelia.gateway.config.model.latest.HybridServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.HybridSinkFrameworkConfig;
import com.pridelia.gateway.config.model.latest.SinkFrameworkConfig;
import com.pridelia.gateway.config.model.latest.SourceFrameworkConfig;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.metrics.hybrid.HybridMeter;
import com.pridelia.gateway.metrics.hybrid.HybridMeterImpl;
import com.pridelia.gateway.metrics.hybrid.NoopHybridMeter;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.metrics.source.PublisherMeterImpl;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceFactory;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.services.sink.DiffusionSubscriptionRegister;
import com.pridelia.gateway.services.sink.DiffusionTopicSubscriber;
import com.pridelia.gateway.services.source.CoreSourceService;
import com.pridelia.gateway.services.source.ServiceOperationsStatusRegister;
import com.pridelia.gateway.status.DiffusionSubscriptionStatusRegister;
import com.pridelia.gateway.status.HybridUpdatesStatusRegister;
import com.pridelia.gateway.status.SourceUpdatesStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 *  A factory for creating instances of {@link HybridService} from a service definition.
 */
@ThreadSafe
public final class HybridServiceFactory extends ServiceFactory<HybridServiceCoreConfig> {

    private final GatewayApplication gatewayApplication;
    private final ServiceHandlerValidator serviceHandlerValidator;
    private final DiffusionClient diffusionClient;
    private final DiffusionSubscriptionRegister diffusionSubscriptionRegister;
    private final ScheduledExecutorService scheduledExecutorService;
    private final ConfigRegister configRegister;
    private final GatewayMeterRegistry gatewayMeterRegistry;
    private final UpdateHandlerFactory updateHandlerFactory;
    private final MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler;
    private final CustomPublisherFactory customPublisherFactory;

    public HybridServiceFactory(
        final SharedConfigRegister sharedConfigRegister,
        final GatewayApplication gatewayApplication,
        final ServiceHandlerValidator serviceHandlerValidator,
        final DiffusionClient diffusionClient,
        final DiffusionSubscriptionRegister diffusionSubscriptionRegister,
        final ScheduledExecutorService scheduledExecutorService,
        final ConfigRegister configRegister,
        final GatewayMeterRegistry gatewayMeterRegistry,
        final UpdateHandlerFactory updateHandlerFactory,
        final MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler,
        final CustomPublisherFactory customPublisherFactory
    ) {
        // The shared config register goes to the base class, and create later looks up the named
        // shared config through getSharedConfig.
        super(sharedConfigRegister);
        this.gatewayApplication = gatewayApplication;
        this.serviceHandlerValidator = serviceHandlerValidator;
        this.diffusionClient = diffusionClient;
        this.diffusionSubscriptionRegister = diffusionSubscriptionRegister;
        this.scheduledExecutorService = scheduledExecutorService;
        this.configRegister = configRegister;
        this.gatewayMeterRegistry = gatewayMeterRegistry;
        this.updateHandlerFactory = updateHandlerFactory;
        this.missingTopicNotificationRequestHandler = missingTopicNotificationRequestHandler;
        this.customPublisherFactory = customPublisherFactory;
    }

    /**
     * Each call builds its own meters, registers, publishers and subscriber, so services created
     * by one factory share only the dependencies held in the fields.
     */
    @Override
    public HybridService create(
            final String serviceName,
            final String description,
            final HybridServiceCoreConfig serviceConfig,
            final ServiceType serviceType,
            final Gateway.RequestStream requestStream
    ) {
        final MeterRegistry meterRegistry = gatewayMeterRegistry.getMeterRegistry();
        final HybridMeter hybridMeter;
        // Without a meter registry the service still gets a HybridMeter, a no-op one, so the
        // publisher meter fetched from it below is never skipped.
        if (meterRegistry == null) {
            hybridMeter = new NoopHybridMeter();
        }
        else {
            // The publisher meter is built with the same registry and service name and nested
            // inside the hybrid meter; later code reads it back through getPublisherMeter rather
            // than creating a second one.
            hybridMeter = new HybridMeterImpl(
                meterRegistry,
                serviceName,
                new PublisherMeterImpl(meterRegistry, serviceName)
            );
        }

        // Both halves come from the one framework config: the source part drives publishing and
        // the hybrid sink part drives subscribing.
        final SourceFrameworkConfig sourceFrameworkConfig = serviceConfig.getFrameworkConfig().getSourceFrameworkConfig();
        final HybridSinkFrameworkConfig hybridSinkFrameworkConfig = serviceConfig.getFrameworkConfig().getHybridSinkFrameworkConfig();
        // Only the update timeout and topic selector are carried over from the hybrid sink
        // settings; the payload converter list is always empty for a hybrid service.
        final SinkFrameworkConfig sinkFrameworkConfig = SinkFrameworkConfig.builder()
            .updateTimeoutMs(hybridSinkFrameworkConfig.getUpdateTimeoutMs())
            .diffusionTopicSelector(hybridSinkFrameworkConfig.getDiffusionTopicSelector())
            .payloadConverters(Collections.emptyList())
            .build();

        // The source updates register is wrapped by the hybrid register and is also given directly
        // to the core source service, so the service's status list can include source update
        // statuses through getSourceUpdatesStatusRegister.
        final SourceUpdatesStatusRegister sourceUpdatesStatusRegister =
            new SourceUpdatesStatusRegister(serviceName);
        final HybridUpdatesStatusRegister hybridUpdatesStatusRegister =
            new HybridUpdatesStatusRegister(sourceUpdatesStatusRegister);

        // A new random id per call means two services created under the same name still get
        // distinct ids; this one id goes to both the service definition and the topic subscriber.
        final UUID serviceId = UUID.randomUUID();
        // The shared config is resolved by the name in the service config, using the register
        // passed to the base class.
        final ServiceDefinitionImpl serviceDefinition = new ServiceDefinitionImpl(serviceName,
                serviceId,
                serviceType,
                getSharedConfig(serviceConfig.getSharedConfigName()),
                serviceConfig.getApplicationConfig());

        // With the no-op hybrid meter this is whatever that meter returns; the internal publisher
        // and the core source service both receive it.
        final PublisherMeter publisherMeter = hybridMeter.getPublisherMeter();

        // The internal publisher is created before the service, so its state handler cannot be
        // supplied here and is set once the service exists.
        final InternalPublisher
                internalPublisher = new InternalPublisher(publisherMeter, missingTopicNotificationRequestHandler, serviceDefinition);

        // Each service gets its own subscription status register, and the topic selector is taken
        // from the derived sink config rather than read again from the hybrid settings.
        final DiffusionTopicSubscriber diffusionTopicSubscriber =
            new DiffusionTopicSubscriber(
                diffusionClient,
                new DiffusionSubscriptionStatusRegister(),
                diffusionSubscriptionRegister,
                sinkFrameworkConfig.getDiffusionTopicSelector(),
                serviceName,
                serviceId);

        // When no custom publisher is configured, the plain Diffusion topic publisher is used as
        // it stands.
        CustomPublisherConfig customPublisherConfig = sourceFrameworkConfig.getCustomPublisher();
        Publisher publisher = new DiffusionTopicPublisher(internalPublisher);
        if (customPublisherConfig != null) {
            // The custom publisher factory receives the Diffusion topic publisher, and its result
            // replaces it as the publisher used from here on.
            publisher = customPublisherFactory.create(publisher, customPublisherConfig);
        }

        // The same publisher instance goes to the hybrid handler function and to the core source
        // service, and the same topic subscriber goes to the handler function and to the service.
        final HybridService hybridService = new HybridService(
            new ServiceDetail(
                serviceDefinition,
                requestStream,
                description
            ),
            new ServiceOperationsStatusRegister(serviceName),
            new HybridHandlerFunction(
                gatewayApplication,
                serviceDefinition,
                publisher,
                diffusionTopicSubscriber
            ),
            diffusionTopicSubscriber,
            sinkFrameworkConfig,
            serviceHandlerValidator,
            scheduledExecutorService,
            hybridUpdatesStatusRegister,
            configRegister,
            hybridMeter,
            new CoreSourceService(
                serviceName,
                publisher,
                sourceFrameworkConfig,
            internalPublisher,
                updateHandlerFactory,
                sourceUpdatesStatusRegister,
                publisherMeter
            )
        );

        // The service itself acts as the internal publisher's state handler; this can only be set
        // now, because the internal publisher was needed to build the service.
        internalPublisher.setStateHandler(hybridService);

        return hybridService;
    }
}
