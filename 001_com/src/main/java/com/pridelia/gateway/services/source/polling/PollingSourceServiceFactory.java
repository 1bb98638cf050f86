/*
 * Builds one PollingSourceService per configured polling source and wires in the per-service parts
 * it needs. Each call picks a meter implementation and creates a status register shared by the
 * service and its CoreSourceService. It resolves the publisher through the inherited getPublisher,
 * using the custom publisher setting from the framework config. It then wraps the application,
 * service definition and publisher in a PollingSourceHandlerFunction so the handler is created
 * later. Factory-wide collaborators, including the shared scheduled executor, are held in fields
 * and reused for every service built.
 */
package com.pridelia.gateway.services.source.polling;

import com.pridelia.gateway.client.publisher.CustomPublisherFactory;
import com.pridelia.gateway.client.publisher.InternalPublisher;
import com.pridelia.gateway.client.publisher.MissingTopicNotificationRequestHandler;
import com.pridelia.gateway.client.publisher.UpdateHandlerFactory;
import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.PollingSourceFrameworkConfig;
import com.pridelia.gateway.config.model.latest.PollingSourceServiceCoreConfig;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.GatewayMeterRegistry;
import com.pridelia.gateway.framework.Publisher;
import com.pridelia.gateway.metrics.source.NoopPollingSourceServiceMeter;
import com.pridelia.gateway.metrics.source.PollingSourceServiceMeter;
import com.pridelia.gateway.metrics.source.PollingSourceServiceMeterImpl;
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

@ThreadSafe
public final class PollingSourceServiceFactory extends SourceServiceFactory<PollingSourceServiceCoreConfig> {

  private final GatewayApplication gatewayApplication;
  private final UpdateHandlerFactory updateHandlerFactory;
  private final ServiceHandlerValidator serviceHandlerValidator;
  private final ConfigRegister configRegister;
  private final GatewayMeterRegistry gatewayMeterRegistry;
  /**
   * Passed to each service as its common executor; each service still creates its own two-thread
   * polling pool through the public constructor.
   */
  private final ScheduledExecutorService scheduledExecutorService;

  public PollingSourceServiceFactory(
      final SharedConfigRegister sharedConfigRegister,
      final UpdateHandlerFactory updateHandlerFactory,
      final GatewayApplication gatewayApplication,
      final ServiceHandlerValidator serviceHandlerValidator,
      final ConfigRegister configRegister,
      final GatewayMeterRegistry gatewayMeterRegistry,
      final MissingTopicNotificationRequestHandler missingTopicNotificationRequestHandler,
      final CustomPublisherFactory customPublisherFactory,
      final ScheduledExecutorService scheduledExecutorService
  ) {
    // The shared config, meter registry, missing-topic handler and custom publisher factory go to
    // the superclass, which provides the getPublisher used below.
    super(
        sharedConfigRegister,
        gatewayMeterRegistry,
        missingTopicNotificationRequestHandler,
        customPublisherFactory
    );
    this.gatewayApplication = gatewayApplication;
    this.updateHandlerFactory = updateHandlerFactory;
    this.serviceHandlerValidator = serviceHandlerValidator;
    this.configRegister = configRegister;
    this.gatewayMeterRegistry = gatewayMeterRegistry;
    this.scheduledExecutorService = scheduledExecutorService;
  }

  /**
   * {@inheritDoc }
   */
  @Override
  public PollingSourceService createSourceService(
      final ServiceDetail serviceDetail,
      final PollingSourceServiceCoreConfig sourceServiceConfig,
      final InternalPublisher internalPublisher,
      final PublisherMeter publisherMeter
  ) {

    final MeterRegistry meterRegistry = gatewayMeterRegistry.getMeterRegistry();
    final String serviceName = serviceDetail.getName();
    // When the registry is null, the no-op meter is used instead, so the service always receives a
    // non-null meter.
    final PollingSourceServiceMeter pollingSourceServiceMeter = (meterRegistry == null) ?
        new NoopPollingSourceServiceMeter() :
        new PollingSourceServiceMeterImpl(meterRegistry, serviceName);

    // The same register instance goes to both the service and its CoreSourceService, so both
    // report into one per-service status.
    final SourceUpdatesStatusRegister sourceUpdatesStatusRegister = new SourceUpdatesStatusRegister(serviceName);
    final PollingSourceFrameworkConfig frameworkConfig = sourceServiceConfig.getFrameworkConfig();
    // Resolved once and given to both the handler function and CoreSourceService, so the handler
    // and the core publish through the same publisher.
    final Publisher publisher = getPublisher(
        frameworkConfig.getCustomPublisher(),
        internalPublisher,
        gatewayApplication
    );

    // The handler itself is not created here; the function defers that until the service supplies
    // itself as the state handler.
    return new PollingSourceService(
        serviceDetail,
        frameworkConfig,
        new ServiceOperationsStatusRegister(serviceName),
        serviceHandlerValidator,
        sourceUpdatesStatusRegister,
        new PollingSourceHandlerFunction(
            gatewayApplication,
            serviceDetail.getServiceDefinition(),
            publisher
        ),
        configRegister,
        pollingSourceServiceMeter,
        new CoreSourceService(
            serviceName,
            publisher,
            frameworkConfig,
            internalPublisher,
            updateHandlerFactory,
            sourceUpdatesStatusRegister,
            publisherMeter
        ),
        scheduledExecutorService
    );

  }
}
