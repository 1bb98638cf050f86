/*
 * Builds one StreamingSourceService per call to createSourceService, wiring each from the
 * collaborators held since construction and from that service's own name and core config. A meter
 * is chosen per service: a no-op meter when the meter registry yields null, otherwise one built
 * for the service name. One publisher, picked by the inherited getPublisher from the framework
 * config's custom publisher setting, is shared by the handler function and the CoreSourceService.
 * One SourceUpdatesStatusRegister is shared by the service and the CoreSourceService. The handler
 * function is only stored here; StreamingSourceService invokes it later in createSourceHandler,
 * passing itself as the state handler.
 */
package com.pridelia.gateway.services.source.streaming;

import com.pridelia.gateway.client.publisher.CustomPublisherFactory;
import com.pridelia.gateway.client.publisher.InternalPublisher;
import com.pridelia.gateway.client.publisher.MissingTopicNotificationRequestHandler;
import com.pridelia.gateway.client.publisher.UpdateHandlerFactory;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.SourceFrameworkConfig;
import com.pridelia.gateway.config.model.latest.StreamingSourceServiceCoreConfig;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.metrics.GatewayServiceMeter;
import com.pridelia.gateway.metrics.GatewayServiceMeterImpl;
import com.pridelia.gateway.metrics.NoopGatewayServiceMeter;
import com.pridelia.gateway.metrics.source.PublisherMeter;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.services.source.CoreSourceService;
import com.pridelia.gateway.services.source.ServiceOperationsStatusRegister;
import com.pridelia.gateway.services.source.SourceServiceFactory;
import com.pridelia.gateway.status.SourceUpdatesStatusRegister;

import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.ThreadSafe;

/**
 * The thread safe factory to create {@link StreamingSourceService instances}.
 */
@ThreadSafe
public final class StreamingSourceServiceFactory extends SourceServiceFactory<StreamingSourceServiceCoreConfig> {
  /**
   * Collaborators set once in the constructor and reused unchanged for every service this factory
   * builds.
   */
  private final GatewayApplication gatewayApplication;
  private final UpdateHandlerFactory updateHandlerFactory;
  private final ServiceHandlerValidator serviceHandlerValidator;
  private final ConfigRegister configRegister;
  private final GatewayMeterRegistry gatewayMeterRegistry;
  private final ScheduledExecutorService scheduledExecutorService;

  /**
   * Constructor.
   *
   * @param sharedConfigRegister
   *          the {@link SharedConfigRegister}
   * @param gatewayApplication
   *          the {@link GatewayApplication}
   * @param updateHandlerFactory
   *          the {@link UpdateHandlerFactory}
   * @param serviceHandlerValidator
   *          the {@link ServiceHandlerValidator}
   * @param configRegister
   *          the {@link com.pridelia.gateway.config.ConfigRegister}
   * @param gatewayMeterRegistry
   *          the {@link GatewayMeterRegistry}
   * @param missingTopicNotificationRequestHandler
   *          the {@link MissingTopicNotificationRequestHandler}
   * @param scheduledExecutorService
   *          the {@link ScheduledExecutorService}
   * @param customPublisherFactory
   *          the {@link CustomPublisherFactory}
   */
  public StreamingSourceServiceFactory(
      SharedConfigRegister sharedConfigRegister,
      GatewayApplication gatewayApplication,
      UpdateHandlerFactory updateHandlerFactory,
      ServiceHandlerValidator serviceHandlerValidator,
      ConfigRegister configRegister,
      GatewayMeterRegistry gatewayMeterRegistry,
      MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler,
      ScheduledExecutorService scheduledExecutorService,
      CustomPublisherFactory customPublisherFactory) {
    // Four arguments go to SourceServiceFactory; of them only gatewayMeterRegistry is also kept in
    // a field here, for use in createSourceService.
    super(
        sharedConfigRegister,
        gatewayMeterRegistry,
        missingTopicNotificationRequestHandler,
        customPublisherFactory);

    this.gatewayApplication = gatewayApplication;
    this.updateHandlerFactory = updateHandlerFactory;
    this.serviceHandlerValidator = serviceHandlerValidator;
    this.configRegister = configRegister;
    this.gatewayMeterRegistry = gatewayMeterRegistry;
    this.scheduledExecutorService = scheduledExecutorService;
  }

  /**
   * Each call creates a fresh status register, meter, handler function and CoreSourceService, so
   * none of these per-service objects is reused across calls; only the publisher depends on what
   * getPublisher returns.
   */
  @Override
  public StreamingSourceService createSourceService(
      final ServiceDetail serviceDetail,
      StreamingSourceServiceCoreConfig sourceServiceConfig,
      InternalPublisher internalPublisher,
      PublisherMeter publisherMeter) {
    // Read on every call rather than cached, so each service gets whatever registry is present
    // when it is built.
    final MeterRegistry meterRegistry = gatewayMeterRegistry.getMeterRegistry();
    String serviceName = serviceDetail.getName();
    final GatewayServiceMeter gatewayServiceMeter = meterRegistry == null
        ? new NoopGatewayServiceMeter()
        : new GatewayServiceMeterImpl(meterRegistry, serviceName);
    // Its success and error descriptions begin with the quoted service name: a service named
    // prices gets the success template "'prices' service updated Diffusion topic '%s'".
    SourceUpdatesStatusRegister sourceUpdatesStatusRegister = new SourceUpdatesStatusRegister(serviceName);
    SourceFrameworkConfig frameworkConfig = sourceServiceConfig.getFrameworkConfig();
    // The framework config comes from sourceServiceConfig; both must be non-null or these calls
    // throw NullPointerException.
    Publisher publisher = getPublisher(frameworkConfig.getCustomPublisher(), internalPublisher, gatewayApplication);

    // A separate ServiceOperationsStatusRegister, also named after the service, is created here
    // and passed only to the service.
    return new StreamingSourceService(
        serviceDetail,
        new ServiceOperationsStatusRegister(serviceName),
        serviceHandlerValidator,
        sourceUpdatesStatusRegister,
        new StreamingSourceHandlerFunction(
            gatewayApplication,
            serviceDetail.getServiceDefinition(),
            publisher),
        configRegister,
        gatewayServiceMeter,
        new CoreSourceService(
            serviceName,
            publisher,
            frameworkConfig,
            internalPublisher,
            updateHandlerFactory,
            sourceUpdatesStatusRegister,
            publisherMeter),
        scheduledExecutorService);
  }
}
