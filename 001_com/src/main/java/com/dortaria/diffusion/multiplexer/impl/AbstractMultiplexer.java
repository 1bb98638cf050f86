package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.CancellableMultiplexerEvent;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerCallerPriority;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import org.picocontainer.Startable;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Base class for all multiplexers.
 *
 * @param <T> the type of the state of this multiplexer.
 */
@NotThreadSafe
public abstract class AbstractMultiplexer<T extends MultiplexerStateImpl>
    extends CacheLinePadding
    implements Multiplexer, Startable {

  private static final Logger LOG = I18nLogger.getLogger(AbstractMultiplexer.class);

  /**
   * The current run state of this multiplexer.
   */
  private static enum RunState {
    /**
     * The initial state of the multiplexer. No thread is running at this point.
     */
    INITIAL,

    /**
     * The multiplexer thread is running.
     */
    RUNNING,

    /**
     * The multiplexer thread has been stopped at some point.
     */
    STOPPED
  }

  /**
   * The field updater gives atomic run-state transitions on the volatile field below without
   * allocating a separate AtomicReference per multiplexer.
   */
  private static final AtomicReferenceFieldUpdater<AbstractMultiplexer, RunState> STATE_UPDATER =
      AtomicReferenceFieldUpdater.newUpdater(AbstractMultiplexer.class, RunState.class, "runState");

  /**
   * The shutdown timeout.
   */
  private static long shutdownTimeout =
      Long.getLong("diffusion.multiplexer.shutdown_timeout", TimeUnit.SECONDS.toMillis(15L));

  /**
   * The thread for this multiplexer.
   */
  private final Thread thread;

  /**
   * The state of the multiplexer.
   */
  private final T multiplexerState;

  /**
   * The common background thread pool
   */
  private final Executor backgroundThreadPool;

  /**
   * The multiplexer run state - see
   * {@link #STATE_UPDATER} field updater for atomic updates.
   */
  private volatile RunState runState = RunState.INITIAL;

  /**
   * Create a new multiplexer.
   *
   * @param multiplexerState
   *          the multiplexer state.
   * @param backgroundThreadPool a reusable pool of threads which
   *   can be used for multi-threaded processing in BACKGROUND
   * @param daemonThread make the multiplexer thread a daemon thread
   */
  protected AbstractMultiplexer(T multiplexerState,
                                Executor backgroundThreadPool,
                                boolean daemonThread) {
    this.multiplexerState = multiplexerState;
    this.backgroundThreadPool = backgroundThreadPool;

    thread = new FastThreadLocalThread(
        new MultiplexerRunnable(),
        multiplexerState.getMultiplexerName());
    thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
    thread.setDaemon(daemonThread);
  }

  @Override
  public final void start() {
    // Only the first INITIAL to RUNNING transition starts the thread. STOPPED never returns to
    // INITIAL, so calling start after stop does nothing.
    if (!casRunState(RunState.INITIAL, RunState.RUNNING)) {
      return;
    }

    thread.start();
  }

  @Override
  public final void stop() {
    // getAndSet lets stop run from any state. The previous state tells us whether a thread was
    // ever started and needs joining.
    final RunState previousState = setRunState(RunState.STOPPED);

    // The interrupt wakes the thread if it is blocked. The run loop treats a
    // DiffusionInterruptedException as the normal way to stop.
    thread.interrupt();

    if (previousState == RunState.RUNNING) {
      try {
        // The wait is bounded by shutdownTimeout, which defaults to 15000 ms
        // (diffusion.multiplexer.shutdown_timeout). It is read at stop time, so setShutdownTimeout
        // also affects multiplexers that already exist.
        thread.join(shutdownTimeout);
      }
      catch (final InterruptedException e) {
        throw new DiffusionInterruptedException(e);
      }
    }

    // The thread is still running after the timeout. Its current stack is logged to show where it
    // is stuck.
    if (thread.isAlive()) {
      @SuppressWarnings("resource")
      final Exception e = new StuckMultiplexer(thread.getStackTrace());
      LOG.error("MULTIPLEXER_FAILED_TO_STOP", this, e);
    }
  }

  @Override
  public final void enqueueEvent(MultiplexerEvent<?> event) {
    @SuppressWarnings("unchecked")
    MultiplexerEvent<MultiplexerState> stateEvent = (MultiplexerEvent<MultiplexerState>) event;
    // Once stopped, events are cancelled instead of being handled or queued.
    if (isStopped()) {
      cancelEvent(stateEvent);
    }
    else if (isMultiplexerThread()) {
      // On the multiplexer thread itself, the event is handled inline, so it runs ahead of
      // anything already in the queue.
      processEvent(stateEvent);
    }
    else {
      enqueue(stateEvent);
    }
  }

  /**
   * Enqueue the event for later processing.
   *
   * @param event the event to enqueue
   */
  protected abstract void enqueue(MultiplexerEvent<MultiplexerState> event);

  @Override
  public final void dispatchInNonMultiplexerThread(final Runnable runnable) {
    // The wrapper runs the task at HIGH caller priority. The finally block resets it to STANDARD
    // even if the task throws; it does not restore whatever value was set before.
    final Runnable highPriorityRunnable = () -> {
      try {
        MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.HIGH);
        runnable.run();
      }
      finally {
        MultiplexerCallerPriority.set(MultiplexerCallerPriority.Priority.STANDARD);
      }
    };

    // If we're not in this multiplexer's thread, just call
    // runnable directly in the current thread.
    if (!isMultiplexerThread()) {
      highPriorityRunnable.run();
    }
    else {
      // Otherwise - dispatch via the pool.
      try {
        // The task must not block the multiplexer thread, so it is handed to the pool. If the pool
        // rejects it, the task is logged and dropped.
        backgroundThreadPool.execute(highPriorityRunnable);
      }
      catch (RejectedExecutionException e) {
        LOG.error("MULTIPLEXER_EVENT_SCHEDULE_FAILURE", e);
      }
    }
  }

  /**
   * Retrieves the multiplexer state.
   *
   * @return the multiplexer's state.
   */
  protected final T getMultiplexerState() {
    return multiplexerState;
  }

  /**
   * Process a single event.
   * @param event the event to process
   */
  protected void processEvent(MultiplexerEvent<MultiplexerState> event) {
    try {
      event.handleEvent(this.multiplexerState);
    }
    catch (final DiffusionInterruptedException e) {
      // Interrupts are propagated rather than reported.
      throw e;
    }
    catch (final Exception e) {
      // Other exceptions are logged and swallowed, so one failing event does not end the
      // processing loop.
      handleEventProcessingException(e);
    }
  }

  /**
   * Cancel the given event.
   *
   * @param event the event to cancel.
   */
  public static final void cancelEvent(MultiplexerEvent<?> event) {
    // Only cancellable events have anything to undo. Other events are discarded without any
    // action.
    if (event instanceof CancellableMultiplexerEvent) {
      final CancellableMultiplexerEvent<?> cancellable = (CancellableMultiplexerEvent<?>) event;

      try {
        cancellable.cancel();
      }
      catch (final RuntimeException e) {
        // A failing cancel is logged rather than rethrown, so a drain can go on cancelling the
        // remaining events.
        LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
      }
    }
  }

  /**
   * Called if an exception occurs while processing an event.
   *
   * @param e the exception thrown by the event
   */
  protected void handleEventProcessingException(final Exception e) {
    LOG.error("MULTIPLEXER_EVENT_PROCESSOR_ERROR", e);
  }

  /**
   * Run the multiplexer processing logic.
   */
  protected abstract void runProcessing();

  /**
   * Drain the multiplexer queue and cancel all events.
   */
  protected abstract void drainAndCancel();

  /**
   * @return true if multiplexer has been stopped, else false.
   */
  public final boolean isStopped() {
    return runState == RunState.STOPPED;
  }

  /**
   * @return true if initialising
   */
  protected final boolean isInitialising() {
    return runState == RunState.INITIAL;
  }

  /**
   * @return true if running on a multiplexer thread
   */
  protected final boolean isMultiplexerThread() {
    return thread == Thread.currentThread();
  }

  /**
   * @return the multiplexer thread
   */
  protected final Thread getThread() {
    return thread;
  }

  private boolean casRunState(RunState expect, RunState next) {
    return STATE_UPDATER.compareAndSet(this, expect, next);
  }

  private RunState setRunState(RunState next) {
    return STATE_UPDATER.getAndSet(this, next);
  }

  @Override
  public final String toString() {
    return multiplexerState.getMultiplexerName();
  }

  /**
   * The thread runnable.
   */
  private final class MultiplexerRunnable implements Runnable {

    @Override
    public void run() {
      LOG.debug("MULTIPLEXER_STARTED", AbstractMultiplexer.this);

      try {
        runProcessing();
      }
      catch (final DiffusionInterruptedException e) {
        LOG.debug("Stopping due to interrrupt.", e);
      }
      finally {
        // Order matters here. Marking STOPPED first makes later enqueueEvent calls cancel their
        // events instead of queueing them; the queue is then drained, and only after that is the
        // state, with its buffer pool, destroyed.
        setRunState(RunState.STOPPED);
        drainAndCancel();
        multiplexerState.destroy();
      }
    }
  }

  private static class StuckMultiplexer extends Exception {
    StuckMultiplexer(StackTraceElement[] trace) {
      // The message is empty because this exception only carries the stuck thread's stack trace
      // into the log.
      super("");
      setStackTrace(trace);
    }
  }

  /**
   * Set the shutdown timeout.
   *
   * @param timeout the timeout in milliseconds
   */
  static void setShutdownTimeout(long timeout) {
    shutdownTimeout = timeout;
  }
}
