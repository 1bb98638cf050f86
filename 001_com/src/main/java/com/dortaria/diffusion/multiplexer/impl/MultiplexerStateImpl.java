package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.MultiplexerClientState;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.bytebuffer.MultiplexerByteBufferPool;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * The default implementation for multiplexer state concerned with the storage of the clients (and mapping identity to
 * client) plus the processing queue against which to queue clients when they are 'ready' to be serviced.
 * Also provides a direct buffer pool and a timer for scheduling the trimming of client recovery buffers.
 *
 * <P>
 * This info is assumed to be accessed in the context of the Multiplexer only.
 *
 */
@NotThreadSafe
@MultiplexerOnly
public class MultiplexerStateImpl extends CacheLinePadding implements MultiplexerState {

  private static final Logger LOG = I18nLogger.getLogger(MultiplexerStateImpl.class);

  /**
   * The maximum usable registered subscribers.
   */
  private static final int MAXIMUM_SUBSCRIBERS = Integer.MAX_VALUE;

  /**
   * The maximum time (in milliseconds) to trim the recovery-buffer on idle.
   * Defaults to 5 minutes.
   */
  private static final int MAXIMUM_RECOVERY_TRIM_TIME_MS =
    Integer.getInteger("diffusion.recovery.trim_time",
      (int) TimeUnit.MILLISECONDS.convert(5L, TimeUnit.MINUTES));

  /**
   * The pool of direct byte buffers.
   */
  private final MultiplexerByteBufferPool bufferPool = new MultiplexerByteBufferPool();

  /**
   * The queue for clients ready for processing.
   */
  private final Deque<MultiplexerClientState> processingQueue = new ArrayDeque<MultiplexerClientState>();

  /**
   * The client identity pool.
   */
  private final IntegerPool clientIdPool = new IntegerPool(MAXIMUM_SUBSCRIBERS);

  /**
   * The registered clients.
   */
  private final ExpandableArray<MultiplexerClientState> clients = new ExpandableArray<>();
  /**
   * Timer wheel for trimming recovery-buffers.
   */
  private final ClientTimerWheel recoveryBufferTimer;
  /**
   * Time in milliseconds to trim the recovery-buffer on idle.
   */
  private final int maximumRecoveryTrimTimeMS;

  /**
   * Multiplexer name, used for threads etc.
   */
  private final String multiplexerName;

  /**
   * Callback for expired timer which will trigger the trimming of the recovery-buffer
   * of the client.
   */
  private final ClientTimerWheel.ExpiryCallback<MultiplexerClientState> trimRecoveryBuffer = (identity, client) -> {
    // This is invoked by drainExpired on the multiplexer thread, with the expired identity and its
    // client.
    client.trimRecoveryBuffer(MultiplexerStateImpl.this, identity);
  };

  /**
   * The multiplexer recorder.
   */
  private final MultiplexerRecorder recorder;

  /**
   * Construct the default implementation for a client multiplexer.
   *
   * @param recorder the multiplexer recorder
   * @return the default client state
   */
  public static MultiplexerStateImpl createClientMultiplexerState(MultiplexerRecorder recorder) {
    return new MultiplexerStateImpl("ClientMultiplexer", recorder);
  }

  /**
   * The default multiplexer state.
   *
   * @param multiplexerName the name of the multiplexer state
   * @param recorder the multiplexer recorder
   */
  protected MultiplexerStateImpl(String multiplexerName, MultiplexerRecorder recorder) {
    this(multiplexerName, recorder, MAXIMUM_RECOVERY_TRIM_TIME_MS);
  }

  /**
   * The multiplexer state with configurable maximum recovery buffer trim time.
   *
   * @param multiplexerName
   *          the name of the multiplexer state
   * @param recorder
   *          the multiplexer recorder
   * @param maximumRecoveryTrimTimeMS
   *          the maximum trim time in milliseconds.
   */
  MultiplexerStateImpl(String multiplexerName, MultiplexerRecorder recorder,
                       int maximumRecoveryTrimTimeMS) {
    this.multiplexerName = multiplexerName;
    this.maximumRecoveryTrimTimeMS = maximumRecoveryTrimTimeMS;
    this.recorder = recorder;

    // Timer resolution derived from the maximum trim time
    recoveryBufferTimer = new ClientTimerWheel(maximumRecoveryTrimTimeMS >> 12, 12);
  }

  public final String getMultiplexerName() {
    return multiplexerName;
  }

  /**
   * Retrieves all registered clients.
   *
   * @return the registered clients.
   */
  protected final ExpandableArray<MultiplexerClientState> clients() {
    return clients;
  }

  /**
   * Returns the client by the given id.
   *
   * @param id the id of the client.
   * @return the client.
   */
  protected final MultiplexerClientState getClient(int id) {
    return clients().getUnchecked(id);
  }

  /**
   * Return the largest identity allocated for client.
   *
   * @return the peak in registered clients
   */
  protected final int getPeakClientId() {
    return clientIdPool.getPeak();
  }

  @Override
  public int register(MultiplexerClientState client) {
    // A client must not already hold an identity (-1) when registered. This is only checked when
    // assertions are enabled.
    assert client.getIdentity() == -1;

    int id = clientIdPool.allocate();
    clients.set(id, client);
    return id;
  }

  @Override
  public void unregister(int identityOfClient) {
    // From here on, the identity may be handed to a later register call for a different client.
    clientIdPool.recycle(identityOfClient);
    clients.set(identityOfClient, null);
  }

  /**
   * Poll for the next client being processed.
   *
   * @return the client ready for processing, or null if no clients should be processed at this point
   */
  final MultiplexerClientState pollClientForProcessing() {
    return processingQueue.poll();
  }

  @Override
  public final long processClient(long time) {
    MultiplexerClientState client = pollClientForProcessing();

    // A client taken from the queue that no longer requires processing is dropped without being
    // processed.
    if (client != null && client.requiresProcessing()) {
      try {
        client.process(this, time);
        recorder.clientsProcessed(1);
      }
      catch (RuntimeException e) {
        // A failing client is logged and skipped so the loop continues. It is not counted by the
        // recorder.
        LOG.warn("MULTIPLEXER_ERROR_PROCESSING_CLIENT", client, e);
      }
    }

    // The timer is drained on every call, whether or not a client was processed.
    return queueDelayedClientsForProcessing(time);
  }

  @Override
  public void queueForProcessing(MultiplexerClientState client) {
    // A client is only added when markForProcessing returns true. processClient checks
    // requiresProcessing again before doing any work.
    if (client.markForProcessing()) {
      processingQueue.add(client);
    }
  }

  /**
   * Called to queue all the clients which have registered
   * delayed work which can now be actioned.
   *
   * @param time the time at which the clients are to be triggered
   * @return duration in nanos to the next possible trigger point.
   */
  protected long queueDelayedClientsForProcessing(long time) {
    // drainExpired reports in milliseconds and the caller expects nanos. For example, 73 ms
    // becomes 73000000 ns.
    long expired = TimeUnit.MILLISECONDS.toNanos(recoveryBufferTimer.drainExpired(
        time, clients(), trimRecoveryBuffer));

    // If anything was queued for processing then return 0 which
    // implies that it needs processing now.
    return Math.min(expired, processingQueue.isEmpty() ? Long.MAX_VALUE : 0L);
  }

  /**
   * Clear up the state of the multiplexer.
   */
  public final void destroy() {
    // Destroying the state only releases the buffer pool. The multiplexer thread calls this once
    // it has drained its queue on exit.
    bufferPool.destroy();
  }

  @Override
  public final DirectByteBufferPool getDirectByteBufferPool() {
    return bufferPool;
  }

  @Override
  public void trimRecoveryBufferAfter(int delay, MultiplexerClientState client) {
    int identity = client.getIdentity();
    // Only registered clients (identity >= 0) may be scheduled. The timer is keyed by identity,
    // not by the client object.
    assert identity >= 0 : client;
    recoveryBufferTimer.add(identity, delay);
  }

  @Override
  public final int getMaximumRecoveryTrimTime() {
    return maximumRecoveryTrimTimeMS;
  }

  /**
   * Return the recorder for this multiplexer.
   */
  public final MultiplexerRecorder getMultiplexerRecorder() {
    return recorder;
  }
}
