package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * Statistics for the Multiplexer.
 */
public final class MultiplexerRecorder extends CacheLinePadding {

  private final MultiplexerReporter reporter;
  private final long threshold;

  private final long reportSuppressionPeriod;

  // Cycle statistics
  private int events;
  private long eventsLatency;
  private int clients;
  private long clientsLatency;
  /**
   * This is the time base for time(): each call to time() measures the interval since the previous
   * call or since updateTime.
   */
  private long lastTime = 0;

  // Time of the last report
  private long lastReport = Long.MIN_VALUE;

  // Cycle
  private volatile long cycle;
  private static final AtomicLongFieldUpdater<MultiplexerRecorder> CYCLE =
      AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "cycle");

  // Events processed
  private volatile long eventsProcessed;
  private static final AtomicLongFieldUpdater<MultiplexerRecorder> EVENTS_PROCESSED =
      AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "eventsProcessed");

  // Clients processed
  private volatile long clientsProcessed;
  private static final AtomicLongFieldUpdater<MultiplexerRecorder> CLIENTS_PROCESSED =
      AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "clientsProcessed");

  // Idle cycles
  private volatile long idleCycles;
  private static final AtomicLongFieldUpdater<MultiplexerRecorder> IDLE_CYCLES =
      AtomicLongFieldUpdater.newUpdater(MultiplexerRecorder.class, "idleCycles");

  /**
   * Constructor.
   *
   * @param reporter the reporter that will be used to report slow multiplexer cycles
   * @param threshold the threshold at which point a cycle will be reported
   */
  public MultiplexerRecorder(MultiplexerReporter reporter, long threshold) {
    this(reporter, threshold, 5000L);
  }

  /**
   * Constructor.
   *
   * @param reporter the reporter that will be used to report slow multiplexer cycles
   * @param threshold the threshold at which point a cycle will be reported
   * @param reportSuppressionPeriod the minimum time between two reports
   */
  public MultiplexerRecorder(MultiplexerReporter reporter, long threshold, long reportSuppressionPeriod) {
    this.reporter = reporter;
    this.threshold = threshold;
    this.reportSuppressionPeriod = reportSuppressionPeriod;
  }

  /**
   * Only the multiplexer thread writes the counters. A plain read followed by an ordered lazySet
   * is therefore enough, and readers on other threads see the volatile value through the getters.
   */
  @MultiplexerOnly
  private long lpCycle() {
    return CYCLE.get(this);
  }

  @MultiplexerOnly
  private void soCycle(long value) {
    CYCLE.lazySet(this, value);
  }

  /**
   * This read-modify-write is not atomic. It is only correct while there is a single writer
   * thread.
   */
  private void lazyAdd(AtomicLongFieldUpdater<MultiplexerRecorder> updater, long delta) {
    updater.lazySet(this, updater.get(this) + delta);
  }

  /**
   * Start the multiplexer raw update cycle.
   */
  @MultiplexerOnly
  public void startCycle() {
    soCycle(lpCycle() + 1);
    events = 0;
    eventsLatency = 0;
    clients = 0;
    clientsLatency = 0;
  }

  /**
   * Initialize the start time of the loop.
   */
  @MultiplexerOnly
  public void updateTime() {
    lastTime = SystemTime.currentTimeMillis();
  }

  /**
   * Multiplexer events processed.
   * @param number the number of events processed.
   * @return the latency.
   */
  @MultiplexerOnly
  public long eventsProcessed(final int number) {
    // When no events were processed, the latency from earlier in the cycle is returned unchanged.
    // startCycle is what resets it.
    if (number > 0) {
      // Only measure the latency when events were processed.
      eventsLatency = time();

      events = number;
      lazyAdd(EVENTS_PROCESSED, number);
    }

    return eventsLatency;
  }

  /**
   * Multiplexer clients processed.
   * @param number the number of clients processed.
   */
  @MultiplexerOnly
  public void clientsProcessed(final int number) {
    // Client latency accumulates across several calls in one cycle. For example, updateTime at 100
    // ms, eventsProcessed at 103 and clientsProcessed at 110 gives an events latency of 3 and a
    // clients latency of 7.
    clientsLatency += time();
    clients += number;
    lazyAdd(CLIENTS_PROCESSED, number);
  }

  @MultiplexerOnly
  private long time() {
    final long now = SystemTime.currentTimeMillis();
    final long result = now - lastTime;
    lastTime = now;
    return result;
  }

  /**
   * Report the cycle.
   * @param idle true for no work
   */
  @MultiplexerOnly
  public void endCycle(boolean idle) {
    if (idle) {
      lazyAdd(IDLE_CYCLES, 1L);
    }

    // A report needs both a slow cycle and enough quiet time since the last report. With a
    // threshold of 1000 and a period of 5000, a 600 + 500 ms cycle reported at lastTime 20000
    // blocks further reports until 25000.
    if (eventsLatency + clientsLatency >= threshold && lastTime >= lastReport + reportSuppressionPeriod) {
      lastReport = lastTime;
      reporter.reportSlowCycle(lpCycle(), events, eventsLatency, clients, clientsLatency);
    }
  }

  /**
   * Multiplexer loop time.
   * @return last time.
   */
  @MultiplexerOnly
  public long getLastTime() {
    return lastTime;
  }

  /**
   * Returns the Multiplexer cycle.
   * @return Multiplexer cycle.
   */
  public long getCycle() {
    return cycle;
  }

  /**
   * Returns the number of events processed.
   * @return number of events processed
   */
  public long getEventsProcessed() {
    return eventsProcessed;
  }

  /**
   * Returns the number of clients processed.
   * @return number of clients processed
   */
  public long getClientsProcessed() {
    return clientsProcessed;
  }

  /**
   * Returns the total number of idle cycles.
   * @return the total number of idle cycles
   */
  public long getIdleCycles() {
    return idleCycles;
  }
}
