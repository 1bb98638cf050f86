/*
 * Runs a polling source on a fixed-delay schedule tied to the service lifecycle inherited from
 * SourceService. After a successful start or resume, startPoll schedules pollTask on a private
 * executor. Each pollTask submits the handler's poll to that same executor, waits up to
 * pollTimeoutMs, and records counts and durations in the meter. A failed or timed-out poll pauses
 * the service with an application error, and pause or shutdown cancels both the schedule and any
 * poll still in flight. The pausedFuture kept by pause lets a later resume wait for that pause to
 * settle first.
 */
package com.pridelia.gateway.services.source.polling;

import com.pridelia.gateway.config.ConfigRegister;
import com.pridelia.gateway.config.model.latest.PollingSourceFrameworkConfig;
import com.pridelia.gateway.config.model.latest.PollingSourceServiceCoreConfig;
import com.pridelia.gateway.framework.PollingSourceHandler;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.metrics.source.PollingSourceServiceMeter;
import com.pridelia.gateway.operations.OperationsStatusRegister;
import com.pridelia.gateway.services.GatewayServiceException;
import com.pridelia.gateway.services.ServiceDetail;
import com.pridelia.gateway.services.ServiceHandlerValidator;
import com.pridelia.gateway.services.source.CoreSourceService;
import com.pridelia.gateway.services.source.SourceService;
import com.pridelia.gateway.status.SourceUpdatesStatusRegister;
import com.pridelia.gateway.util.Util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service layer to handle the polling source handler,
 * 1. Stop/cancels polling for the Paused service state
 * 2. Asynchronously polls the underlying poller from the framework at the interval defined for this service,
 *
 */
@ThreadSafe
public final class PollingSourceService extends SourceService<PollingSourceServiceCoreConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(PollingSourceService.class);
  /**
   * This polling pool is owned by this service and is closed by shutdown, unlike the
   * commonExecutorService handed to the superclass.
   */
  private final ScheduledExecutorService pollTaskExecutorService;
  private final long pollIntervalMs;
  private final long pollTimeoutMs;
  /**
   * Volatile because it is written under the monitor but also read and cancelled from completion
   * callbacks and pool threads.
   */
  private volatile Future<?> scheduledFuture;
  /**
   * Future of the most recently submitted poll, kept so that cancelScheduledTasks can interrupt a
   * poll that is still running.
   */
  private volatile Future<?> sourceHandlerPollFuture;
  private final PollingSourceHandlerFunction pollingSourceHandlerFunction;
  private final PollingSourceServiceMeter pollingSourceServiceMeter;
  /**
   * Null until createSourceHandler sets it; every poll tick calls through it.
   */
  private PollingSourceHandler sourceHandler;

  /**
   * The last pause result. Resume chains onto it so that a resume waits for a pause still in
   * progress.
   */
  @GuardedBy("this")
  private CompletableFuture<Boolean> pausedFuture;

  public PollingSourceService(
      final ServiceDetail serviceDetail,
      final PollingSourceFrameworkConfig frameworkConfig,
      final OperationsStatusRegister operationsStatusRegister,
      final ServiceHandlerValidator serviceHandlerValidator,
      final SourceUpdatesStatusRegister sourceUpdatesStatusRegister,
      final PollingSourceHandlerFunction pollingSourceHandlerFunction,
      final ConfigRegister configRegister,
      final PollingSourceServiceMeter pollingSourceServiceMeter,
      final CoreSourceService coreSourceService,
      final ScheduledExecutorService commonExecutorService
  ) {
    // Two threads are needed because the scheduled pollTask blocks while waiting on the poll it
    // submits to the same pool. A second thread must be free to run that poll, and with one thread
    // the wait could only end by timeout.
    this(
        serviceDetail,
        frameworkConfig,
        operationsStatusRegister,
        Executors.newScheduledThreadPool(2),
        serviceHandlerValidator,
        sourceUpdatesStatusRegister,
        pollingSourceHandlerFunction,
        configRegister,
        pollingSourceServiceMeter,
        coreSourceService,
        commonExecutorService
    );
  }

  /**
   * Lets the caller supply the polling pool. Interval and timeout are copied once into final
   * fields, so later config changes do not alter a constructed service.
   */
  PollingSourceService(
      final ServiceDetail serviceDetail,
      final PollingSourceFrameworkConfig frameworkConfig,
      final OperationsStatusRegister operationsStatusRegister,
      final ScheduledExecutorService pollTaskExecutorService,
      final ServiceHandlerValidator serviceHandlerValidator,
      final SourceUpdatesStatusRegister sourceUpdatesStatusRegister,
      final PollingSourceHandlerFunction pollingSourceHandlerFunction,
      final ConfigRegister configRegister,
      final PollingSourceServiceMeter pollingSourceServiceMeter,
      final CoreSourceService coreSourceService,
      final ScheduledExecutorService commonExecutorService
  ) {
    super(serviceDetail, serviceHandlerValidator, operationsStatusRegister, sourceUpdatesStatusRegister, configRegister, pollingSourceServiceMeter, coreSourceService, commonExecutorService);
    this.pollTaskExecutorService = pollTaskExecutorService;
    this.pollingSourceHandlerFunction = pollingSourceHandlerFunction;
    this.pollIntervalMs = frameworkConfig.getPollIntervalMs();
    this.pollTimeoutMs = frameworkConfig
        .getPollTimeoutMs();
    this.pollingSourceServiceMeter = pollingSourceServiceMeter;
  }

  /**
   * On start, schedule poll tasks
   *
   * @return The {@link CompletableFuture} that completes once service is started.
   */
  @Override
  public synchronized CompletableFuture<?> start() {
    try {
      // Polling begins only if the inherited start completes without an exception, and startPoll
      // then still checks that the state is ACTIVE.
      return super.start()
          .whenComplete((result, ex) -> {
            if (ex == null) {
              startPoll();
            }
          });
    } catch (GatewayServiceException | RejectedExecutionException ex) {
      // Exceptions thrown synchronously by super.start become a failed future, so callers see a
      // single failure path.
      LOG.error("Failed to start {}", this, ex);
      return Util.failedFuture(ex);
    }
  }

  @Override
  public synchronized CompletableFuture<Boolean> pause(ServiceHandler.PauseReason pauseReason) {
    // Scheduled tasks are cancelled only when the pause reports true; a false or failed pause
    // leaves polling running, though the log line is written in every case.
    pausedFuture = super.pause(pauseReason)
        .whenComplete((paused, ex) -> {
          if (paused != null && paused) {
            cancelScheduledTasks();
          }
          LOG.info("Service '{}' paused with reason '{}'", this, pauseReason);
        });
    return pausedFuture;
  }

  @Override
  public synchronized CompletableFuture<Boolean> resume(ServiceHandler.ResumeReason resumeReason) {
    // If polling service on this core is not paused due to some reason, just resume normally
    return (pausedFuture == null ? CompletableFuture.completedFuture(null) : pausedFuture)
        // Ignore if pause attempt fails
        .exceptionally(throwable -> {
          LOG.warn("Pausing the service {} failed", getName(), throwable);
          return null;
        })
        .thenCompose(x -> super.resume(resumeReason))
        .whenComplete((resumed, ex) -> {
          // Polling restarts only when the inherited resume reports true. Because startPoll
          // cancels any older schedule first, repeated resumes still leave a single schedule.
          if (resumed != null && resumed) {
            startPoll();
          }
          LOG.info("Resumption of service '{}' complete with reason '{}'", this, resumeReason);
        });
  }

  /**
   * On shutdown, shutdown the poll task executor gracefully.
   *
   * @return The {@link CompletableFuture} that completes once service is shutdown.
   */
  @Override
  public synchronized CompletableFuture<?> shutdown() {
    // Cancelling before the inherited shutdown stops further polls from being started while the
    // service winds down.
    cancelScheduledTasks();

    return super.shutdown().whenComplete((result, throwable) -> {
      pollTaskExecutorService.shutdown();
      try {
        LOG.debug("Waiting for scheduled tasks to terminate");
        // Waits up to one second for a running poll to finish; anything still running after that
        // is interrupted by shutdownNow.
        pollTaskExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ex) {
        LOG.warn("Interrupted when trying to shut down executor service");
      }
      if (!pollTaskExecutorService.isTerminated()) {
        pollTaskExecutorService.shutdownNow();
      }
    });
  }

  @Override
  protected SourceHandler createSourceHandler() throws InvalidConfigurationException {
    // Passes this service as the handler's state handler and keeps the result, which
    // sourceHandlerPoll calls on every tick.
    sourceHandler = pollingSourceHandlerFunction.create(this);
    return sourceHandler;
  }

  @Override
  public String toString() {
    return "polling source " + super.toString();
  }

  @Override
  protected Class<PollingSourceServiceCoreConfig> getCoreConfigurationClass() {
    return PollingSourceServiceCoreConfig.class;
  }

  private void startPoll() {
    LOG.trace("Starting new poll for {}", this);

    // Scheduling is skipped whenever the inherited state is anything other than ACTIVE.
    if (!ServiceState.ACTIVE.equals(getState())) {
      LOG.info("{} is not in active state. So will not poll.", this);
      return;
    }

    cancelScheduledTasks();
    // An initial delay of 0 polls at once. The fixed delay counts from the end of each run, so
    // with a 5000 ms interval and a 2000 ms poll, runs start 7000 ms apart.
    scheduledFuture =
        pollTaskExecutorService.scheduleWithFixedDelay(this::pollTask, 0, pollIntervalMs, TimeUnit.MILLISECONDS);
  }

  private void pollTask() {

    LOG.trace("Started Poll task for {}", this);

    // The AtomicLong is a holder that lambdas on other threads can capture, with its value set
    // here and visible across threads.
    final AtomicLong startTime = new AtomicLong();
    try {
      pollingSourceServiceMeter.incrementPollRequestTotalCounter();
      startTime.set(System.currentTimeMillis());
      // Submit the source handler poll method so that timeout can be enforced
      sourceHandlerPollFuture = pollTaskExecutorService
          .submit(() -> sourceHandlerPoll(startTime).get(pollTimeoutMs, TimeUnit.MILLISECONDS));
      // Both waits use pollTimeoutMs. This outer wait can throw TimeoutException, while an inner
      // timeout or a failed poll future arrives wrapped in ExecutionException; every path ends in
      // handlePollFailure.
      sourceHandlerPollFuture.get(pollTimeoutMs, TimeUnit.MILLISECONDS);
    } catch (TimeoutException | ExecutionException | InterruptedException ex) {
      handlePollFailure(ex, startTime);
    }
  }

  private void handlePollFailure(Throwable ex, AtomicLong startTime) {
    recordPollFailureMetrics(ex, startTime);
    // Failures and timeouts pause the service. An interrupt, which cancel(true) in
    // cancelScheduledTasks produces, is only logged, so cancelling a poll during pause or shutdown
    // does not trigger a further pause.
    if (ex instanceof ExecutionException) {
      LOG.error("Polling source handler failed with exception. Hence, pausing {}", this, ex);
      pauseDueToPollFailure(ex);
    } else if (ex instanceof TimeoutException) {
      LOG.error("Polling source handler timed out. Hence, pausing {}", this, ex);
      pauseDueToPollFailure(ex);
    } else if (ex instanceof InterruptedException) {
      LOG.debug("Poll task for {} interrupted", this);
    }
  }

  private void pauseDueToPollFailure(Throwable ex) {
    pause(ServiceHandler.PauseReason.APPLICATION_ERROR);
    // The rethrow makes this run of the fixed-delay task fail, and the executor then schedules no
    // further runs; polling starts again only through startPoll.
    throw new RuntimeException(ex);
  }

  private void recordPollFailureMetrics(Throwable ex, AtomicLong startTime) {
    // Duration counts from submission of the poll, so a timed-out poll records roughly
    // pollTimeoutMs.
    pollingSourceServiceMeter.recordPollRequestDuration(System.currentTimeMillis() - startTime.get());
    pollingSourceServiceMeter.incrementPollRequestFailedTotalCounter(ex);
  }

  private void cancelScheduledTasks() {
    if (scheduledFuture != null) {
      // cancel(true) interrupts a running task, and pollTask blocked in get receives this as an
      // InterruptedException.
      scheduledFuture.cancel(true);
    }
    if (sourceHandlerPollFuture != null) {
      sourceHandlerPollFuture.cancel(true);
    }
  }

  private CompletableFuture<?> sourceHandlerPoll(AtomicLong startTime)
      throws ExecutionException, InterruptedException, TimeoutException {

    try {
      LOG.trace("Source handler poll task starting for {}", this);

      // Success metrics are recorded in the completion callback, so they time the handler's future
      // rather than the return of poll. An exceptional completion records nothing here and is
      // counted through handlePollFailure via the timed get.
      return sourceHandler.poll()
          .whenComplete((result, ex) -> {
            if (ex == null) {
              LOG.trace("Source handler poll task completed successfully for {}", this);
              pollingSourceServiceMeter.recordPollRequestDuration(System.currentTimeMillis() - startTime.get());
              pollingSourceServiceMeter.incrementPollRequestSuccessTotalCounter();
            }
          });
    } catch (Exception ex) {
      // A synchronous throw from poll is counted as a failure but yields a completed null future.
      // The get therefore succeeds, the service is not paused, and polling continues on the next
      // tick.
      LOG.error("Error occurred when polling {}", this, ex);
      recordPollFailureMetrics(ex, startTime);
      return CompletableFuture.completedFuture(null);
    }
  }

}
