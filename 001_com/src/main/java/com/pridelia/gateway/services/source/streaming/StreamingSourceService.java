package com.pridelia.gateway.services.source.streaming;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.StreamingSourceServiceCoreConfig;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.GatewayServiceMeter;
import com.pridelia.gateway.operations.OperationsStatusRegister;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.services.source.CoreSourceService;
import com.pridelia.gateway.services.source.SourceService;
import com.pridelia.gateway.status.SourceUpdatesStatusRegister;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread safe stream based source service.
 */
@ThreadSafe
public final class StreamingSourceService extends SourceService<StreamingSourceServiceCoreConfig> {
  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(StreamingSourceService.class);

  /**
   * Created per service by the factory, and it holds the publisher chosen for that service.
   */
  private final StreamingSourceHandlerFunction streamingServiceHandlerFunction;

  /**
   * Stays null until the first pause, which is why resume treats null as an already completed
   * pause.
   */
  @GuardedBy("this") // assigned in "pause" as below and read in "resume"
  private CompletableFuture<Boolean> pausedFuture;

  /**
   * Constructor.
   *
   * @param serviceDetail
   *          the {@link ServiceDetail service details}
   * @param operationsStatusRegister
   *          the {@link OperationsStatusRegister}
   * @param serviceHandlerValidator
   *          the {@link ServiceHandlerValidator}
   * @param sourceUpdatesStatusRegister
   *          the {@link SourceUpdatesStatusRegister}
   * @param streamingServiceHandlerFunction
   *          the function to create streaming source handlers
   * @param configRegister
   *          the {@link ConfigRegister}
   * @param gatewayServiceMeter
   *          the {@link GatewayServiceMeter}
   * @param coreSourceService
   *          the {@link CoreSourceService}
   * @param scheduledExecutorService
   *          the {@link ScheduledExecutorService}
   */
  public StreamingSourceService(
      ServiceDetail serviceDetail,
      OperationsStatusRegister operationsStatusRegister,
      ServiceHandlerValidator serviceHandlerValidator,
      SourceUpdatesStatusRegister sourceUpdatesStatusRegister,
      StreamingSourceHandlerFunction streamingServiceHandlerFunction,
      ConfigRegister configRegister,
      GatewayServiceMeter gatewayServiceMeter,
      CoreSourceService coreSourceService,
      ScheduledExecutorService scheduledExecutorService) {
    super(
        serviceDetail,
        serviceHandlerValidator,
        operationsStatusRegister,
        sourceUpdatesStatusRegister,
        configRegister,
        gatewayServiceMeter,
        coreSourceService,
        scheduledExecutorService);

    this.streamingServiceHandlerFunction = streamingServiceHandlerFunction;
  }

  /**
   * This service passes itself as the state handler, so the created handler reports its state
   * changes back here.
   */
  @Override
  protected synchronized SourceHandler createSourceHandler() throws InvalidConfigurationException {
    return streamingServiceHandlerFunction.create(this);
  }

  /**
   * The future is stored before returning, so a resume that follows waits for this pause to finish
   * first.
   */
  @Override
  public synchronized CompletableFuture<Boolean> pause(final ServiceHandler.PauseReason reason) {
    pausedFuture = super.pause(reason).whenComplete((result, ex) -> {
      LOG.info("Service '{}' is paused with reason '{}'", this, reason);
    });
    return pausedFuture;
  }

  /**
   * The pause future is chained first so pause and resume cannot interleave. A failed pause is
   * logged and mapped to null so that resume still runs, and the log entry is written whether
   * resume succeeds or fails.
   */
  @Override
  public synchronized CompletableFuture<Boolean> resume(ServiceHandler.ResumeReason reason) {
    return (pausedFuture == null ? CompletableFuture.completedFuture(null) : pausedFuture).exceptionally(t -> {
      LOG.warn("Pausing the service '{}' failed", this, t);
      // squash any pause failure so the rest of the chain is not impacted
      return null;
    }).thenCompose(x -> super.resume(reason)).whenComplete((result, ex) -> {
      LOG.info("Resumption of service '{}' complete with reason '{}'", this, reason);
    });
  }

  @Override
  public String toString() {
    return "streaming source " + super.toString();
  }

  @Override
  protected Class<StreamingSourceServiceCoreConfig> getCoreConfigurationClass() {
    return StreamingSourceServiceCoreConfig.class;
  }
}
