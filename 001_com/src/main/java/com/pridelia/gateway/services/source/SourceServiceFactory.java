package com.pridelia.gateway.services.source;

import com.pridelia.gateway.ServiceDefinitionImpl;
import com.pridelia.gateway.client.publisher.CustomPublisherFactory;
import com.pridelia.gateway.client.publisher.DiffusionTopicPublisher;
import com.pridelia.gateway.client.publisher.InternalPublisher;
import com.pridelia.gateway.client.publisher.MissingTopicNotificationRequestHandler;
import com.pridelia.gateway.config.model.latest.CustomPublisherConfig;
import com.pridelia.gateway.config.model.latest.SourceServiceCoreConfig;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.metrics.source.NoopPublisherMeter;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.metrics.source.PublisherMeterImpl;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceFactory;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.dortaria.diffusion.gateway.Gateway;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.UUID;

import net.jcip.annotations.ThreadSafe;

/**
 * A Service factory for creating {@link SourceService}.
 *
 * @param <T> type of the configuration object required by the Service
 */
@ThreadSafe
public abstract class SourceServiceFactory<T extends SourceServiceCoreConfig> extends ServiceFactory<T> {

    private final GatewayMeterRegistry gatewayMeterRegistry;
    private final MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler;
    private final CustomPublisherFactory customPublisherFactory;

    /**
     * Create a new SourceServiceFactory instance with the specified parameters.
     *
     * @param sharedConfigRegister The config register that contains the mapping from config name to config objects.
     * @param gatewayMeterRegistry The MeterRegistry that's configured by the Gateway, which the Service specific
     * registries will be registered.
     * @param missingTopicNotificationRequestHandler The server-side MissingTopicNotificationRequestHandler supplied
     * by Gateway
     * @param customPublisherFactory The factory used to create the custom publishers
     */
    public SourceServiceFactory(
        final SharedConfigRegister sharedConfigRegister,
        final GatewayMeterRegistry gatewayMeterRegistry,
        final MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler,
        final CustomPublisherFactory customPublisherFactory) {

        super(sharedConfigRegister);
        this.gatewayMeterRegistry = gatewayMeterRegistry;
        this.missingTopicNotificationRequestHandler = missingTopicNotificationRequestHandler;
        this.customPublisherFactory = customPublisherFactory;
    }

    /**
     * Creates a {@link SourceService}.
     *
     * @param serviceName the name of the service to be created - this is the name used by the framework for logging
     * and identification
     * @param description a description of the service that is to be created
     * @param sourceServiceConfig the config relating to the {@link SourceService}
     * @param serviceType the type of the source
     * @param requestStream the stream on which requests should be made by the requester handlers
     * @return a new source service
     */
    @Override
    public SourceService<T> create(
        final String serviceName,
        final String description,
        final T sourceServiceConfig,
        final ServiceType serviceType,
        final Gateway.RequestStream requestStream) {

        final MeterRegistry meterRegistry = gatewayMeterRegistry.getMeterRegistry();
        // Without a configured meter registry, publishing metrics go to a no-op meter rather than
        // failing.
        final PublisherMeter publisherMeter = meterRegistry == null ?
            new NoopPublisherMeter() :
            new PublisherMeterImpl(meterRegistry, serviceName);

        // Each created service gets a fresh random UUID, so two services with the same name still
        // have distinct definitions.
        final ServiceDefinitionImpl serviceDefinition = new ServiceDefinitionImpl(
            serviceName,
            UUID.randomUUID(),
            serviceType,
            getSharedConfig(sourceServiceConfig.getSharedConfigName()),
            sourceServiceConfig.getApplicationConfig()
        );

        final InternalPublisher internalPublisher = new InternalPublisher(
            publisherMeter,
            missingTopicNotificationRequestHandler,
            serviceDefinition
        );

        final SourceService<T> sourceService = createSourceService(
            new ServiceDetail(
                serviceDefinition,
                requestStream,
                description
            ),
            sourceServiceConfig,
            internalPublisher,
            publisherMeter
        );

        // The publisher needs the service as its state handler, but the service is built with the
        // publisher, so this link is set after construction. Before this line the publisher has no
        // state handler.
        internalPublisher.setStateHandler(sourceService);

        return sourceService;
    }

    protected abstract SourceService<T> createSourceService(
        ServiceDetail serviceDetail,
        T sourceServiceConfig,
        InternalPublisher internalPublisher,
        PublisherMeter publisherMeter);

    /**
     * Get the {@link Publisher}
     * @param customPublisherConfig the custom publisher config
     * @param internalPublisher the default publisher
     * @param gatewayApplication the Gateway-specific implementation of the gateway
     * @return the publisher, wrapped by a custom publisher if one is configured
     */
    public final Publisher getPublisher(
        final CustomPublisherConfig customPublisherConfig,
        final InternalPublisher internalPublisher,
        final GatewayApplication gatewayApplication) {

        // The default publisher always sits innermost; a custom publisher, when configured, wraps
        // it instead of replacing it.
        Publisher publisher = new DiffusionTopicPublisher(internalPublisher);

        if (customPublisherConfig != null) {
            publisher = customPublisherFactory.create(publisher, customPublisherConfig);
        }

        return publisher;
    }
}
