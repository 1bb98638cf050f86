package com.dortaria.diffusion.multiplexer.client;

import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerSource;
import com.dortaria.diffusion.multiplexer.impl.LoggingMultiplexerReporter;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.multiplexer.lockfree.LockFreeMultiplexer;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import org.picocontainer.Startable;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Multiplexer source for the client side.
 *
 * Provides a single lock free multiplexer shared by all callers.
 */
@ThreadSafe
public final class ClientMultiplexerSource implements MultiplexerSource<Multiplexer>, Startable {
  /**
   * The default is 131072 (128 * 1024). It can be overridden with the system property
   * diffusion.clientmultiplexer.queuesize.
   */
  private static final int QUEUE_SIZE = Integer.getInteger(
      "diffusion.clientmultiplexer.queuesize", 128 * 1024);
  private static final int REPORTING_THRESHOLD = Integer.getInteger(
      "diffusion.clientmultiplexer.reportthreshold", 1000);

  /**
   * Common reusable thread pools.
   */
  private final CommonThreadPools threadPools;

  /**
   * The previously created multiplexer.
   */
  @GuardedBy("this")
  private LockFreeMultiplexer<MultiplexerStateImpl> multiplexer;

  /**
   * Construct the source with the given common thread pools.
   *
   * @param threadPools the common thread pools to provide to the multiplexer
   */
  public ClientMultiplexerSource(CommonThreadPools threadPools) {
    this.threadPools = threadPools;
  }

  @Override
  public synchronized void start() {
    final MultiplexerRecorder recorder = new MultiplexerRecorder(LoggingMultiplexerReporter.INSTANCE, REPORTING_THRESHOLD);
    // The final true makes the multiplexer thread a daemon, so a running client multiplexer does
    // not keep the JVM alive.
    multiplexer = new LockFreeMultiplexer<>(
        MultiplexerStateImpl.createClientMultiplexerState(recorder),
        QUEUE_SIZE,
        threadPools.getBackgroundThreadPool(),
        true);
    multiplexer.start();
  }

  @Override
  public synchronized void stop() {
    // This is a no-op if start was never called or the multiplexer has already stopped.
    if (multiplexer != null && !multiplexer.isStopped()) {
      multiplexer.stop();
    }
  }

  @Override
  public synchronized Multiplexer nextMultiplexer() {
    // Callers get an exception rather than a multiplexer that would cancel every event, both
    // before start and after stop.
    if (multiplexer == null || multiplexer.isStopped()) {
      throw new IllegalStateException("Not started: " + multiplexer);
    }

    return multiplexer;
  }
}
