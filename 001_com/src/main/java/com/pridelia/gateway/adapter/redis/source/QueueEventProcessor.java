package com.pridelia.gateway.adapter.redis.source;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Retrieves objects from a supplied queue in batches and supplies those batches to the supplied consumer.
 * <p>
 * Each batch waits without limit for one object, then takes up to {@code bundleMax - 1} further objects that are
 * already queued.
 *
 * @param <T> Type of object stored in the batch
 */
@ThreadSafe
final class QueueEventProcessor<T> implements Closeable {
  private static final Logger LOG = LoggerFactory.getLogger(QueueEventProcessor.class);
  private final BlockingQueue<T> workQueue;
  private final int bundleMax;
  private final Consumer<List<T>> consumer;
  private final ExecutorService executor;
  @GuardedBy("this")
  private Future<?> future;
  @GuardedBy("this")
  private volatile boolean running;

  QueueEventProcessor(BlockingQueue<T> workQueue,
                      int bundleMax,
                      ExecutorService executor,
                      Consumer<List<T>> consumer) {
    // A bundle always holds the first taken object, so a maximum below 1 could never be met.
    if (bundleMax < 1) throw new IllegalArgumentException("bundleMax cannot be less than 1");
    this.workQueue = workQueue;
    this.bundleMax = bundleMax;
    this.executor = executor;
    this.consumer = consumer;
  }

  synchronized boolean isRunning() {
    return running;
  }

  public synchronized void start() {
    if (running) throw new IllegalStateException("already running");
    this.running = true;
    // The consumer loop runs as a single task, so batches reach the consumer one at a time and in
    // queue order.
    future = executor.submit(this::consumeQueue);
    LOG.debug("Started");
  }

  @Override
  public synchronized void close() {
    running = false;
    // Interrupting the task wakes a take() that is blocked on an empty queue; clearing the flag
    // alone would leave it waiting.
    if (this.future != null) future.cancel(true);
    LOG.debug("Stopped");
  }

  private void consumeQueue() {
    try {
      // The flag is volatile so the loop sees close() without holding the monitor.
      while (running) {
        final List<T> bundle = new ArrayList<>(bundleMax);
        // Blocks until at least one object arrives, so the consumer never receives an empty
        // bundle.
        bundle.add(workQueue.take());
        // Takes only what is already queued, for example with bundleMax 100, up to 99 more, so a
        // bundle never exceeds bundleMax.
        workQueue.drainTo(bundle, bundleMax - 1);
        consumer.accept(bundle);
      }
    } catch (InterruptedException | CancellationException ex) {
      // Interruption ends the loop; wrapping it fails the submitted task instead of resuming the
      // loop.
      throw new RuntimeException(ex);
    } finally {
      // Reset on any exit, including a consumer exception, so isRunning() reports false and
      // start() can be called again.
      running = false;
    }
  }
}
