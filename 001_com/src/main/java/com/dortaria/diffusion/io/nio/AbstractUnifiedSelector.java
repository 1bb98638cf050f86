package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.io.selector.UnifiedSelectorParameters;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;
import com.dortaria.diffusion.util.concurrent.threads.FastThreadLocalThread;
import com.dortaria.diffusion.util.concurrent.threads.UncaughtExceptionLogger;
import com.dortaria.diffusion.utils.listener.COWListListenerSupport;
import com.dortaria.diffusion.utils.listener.ListenerSupport;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Base class for unified selectors. Handles common threading and lifecyle issues.
 *
 */
@ThreadSafe
public abstract class AbstractUnifiedSelector<Q extends Queue<SelectorTask>>
    implements UnifiedSelector {
  /**
   * The logger.
   */
  private static final Logger LOG = I18nLogger.getLogger(AbstractUnifiedSelector.class);

  /**
   * Possible state of selector.
   */
  private enum InternalState {
    /**
     * Selector has not been started.
     */
    INITIAL,

    /**
     * Selector is running.
     */
    RUNNING,

    /**
     * The selector is currently stopping.
     */
    STOPPING,

    /**
     * The selector is stopped.
     */
    STOPPED
  }

  /**
   * The actual selector.
   */
  private final Selector selector;

  /**
   * The parameters for the selector.
   */
  private final UnifiedSelectorParameters parameters;

  /**
   * Current state of selector, updated atomically.
   */
  private final AtomicReference<InternalState> state =
      new AtomicReference<>(InternalState.INITIAL);

  /**
   * Exit listeners invoked on selector termination.
   */
  private final ListenerSupport<Runnable> exitListeners =
      new COWListListenerSupport<>();

  /**
   * Queue of pending tasks
   */
  private final Q requestQueue;

  /**
   * The thread delivering events from the selector.
   */
  private final Thread thread;

  /**
   * The processor used by the selected thread to handle incoming keys.
   */
  private final SelectedKeyProcessor keyProcessor;

  /**
   * Constructor.
   *
   * @param name the name of the thread
   * @param requestQueue the queue used to queue requests.
   * @param parameters the parameters
   */
  protected AbstractUnifiedSelector(
      final String name,
      final Q requestQueue,
      final UnifiedSelectorParameters parameters) {
    this.parameters = parameters;
    try {
      this.selector = Selector.open();
    }
    catch (IOException ex) {
      throw new IllegalStateException("Unable to open a new selector", ex);
    }
    this.keyProcessor =
        SelectedKeyProcessorFactory.createKeyProcessor(
            selector,
            parameters.isKeySetOptimisationDisabled());
    this.requestQueue = requestQueue;
    this.thread = new FastThreadLocalThread(new SelectorRunnable(), name);
    this.thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger());
    // As a daemon thread, the selector does not keep the JVM alive.
    this.thread.setDaemon(true);
  }

  @Override
  public final void start() {
    // The compare-and-set makes sure the thread is started at most once. Calling start again, or
    // after the selector has stopped, does nothing.
    if (changeState(InternalState.INITIAL, InternalState.RUNNING)) {
      thread.start();
    }
  }

  @Override
  @SuppressFBWarnings("DCN_NULLPOINTER_EXCEPTION")
  public final void stop(long timeout) {
    LOG.info("IO_NIO_SELECTOR_STOPPING", this);
    
    // closing associated selector will wake up the thread
    try {
      // Closing the selector makes the blocked select fail. runProcessing then exits and the
      // finally block on the selector thread changes the state and runs the exit listeners.
      selector.close();
    }
    catch (IOException | NullPointerException ignore) {
      LOG.info("IO_NIO_SELECTOR_CLOSE_SELECTOR_FAILURE", this, ignore);
    }

    // A stop called from the selector thread itself does not join, because that thread would only
    // wait on itself.
    if (thread != Thread.currentThread()) {
      // Half the timeout is for a plain join and half for the join after interrupting. A quotient
      // of 0, for example from a timeout of 1, becomes 10000 ms, because join(0) would wait
      // forever.
      timeout = (timeout / 2);
      if (timeout == 0L) {
        timeout = 10000L;
      }
      if (tryJoin(thread, timeout)) {
        return;
      }

      // join timeout expired, interrupting
      thread.interrupt();
      if (tryJoin(thread, timeout)) {
        return;
      }

      LOG.error("IO_NIO_SELECTOR_SHUTDOWN_FAILURE", this);
    }
  }

  /**
   * A utility to join a thread without throwing InterruptedException.
   *
   * @param t the thread to join
   * @param timeout the joining timeout
   * @return true if the {@code thread} was joined; false if the join timed out.
   */
  private static boolean tryJoin(Thread t, long timeout) {
    try {
      t.join(timeout);
    } catch (InterruptedException e) {
      throw new DiffusionInterruptedException(e);
    }

    // join returns when the timeout expires even if the thread is still running, so the result
    // depends on isAlive.
    return (! t.isAlive());
  }

  @Override
  public final boolean isRunning() {
    return state.get().equals(InternalState.RUNNING);
  }

  @Override
  public final void request(SelectorTask task) {
    // Requests made before start or after stop are dropped, with only a debug log.
    if (!isRunning()) {
      LOG.debug("{}: ignoring request({}), state is {}", this, task, state);
      return;
    }
    // On the selector thread the task runs inline. A blocking put there could wait on a full queue
    // that only this same thread drains.
    if (thread == Thread.currentThread()) {
      // Execute synchronously to avoid the risk of running out of selector
      // tasks
      processTask(this.selector, task);
    }
    else {
      // Add the task to the queue since it will be handled on the selector
      // thread
      if (requestQueue.offer(task)) {
        // added
      }
      else {
        try {
          putRequest(requestQueue, task);
        }
        catch (InterruptedException e) {
          throw new DiffusionInterruptedException(e);
        }
      }
    }

    // Wakeup lets a blocked select return, so a queued task is picked up without waiting for the
    // next event.
    if (parameters.useWakeup()) {
      this.selector.wakeup();
    }
  }

  /**
   * Put an item on the request queue. This method may block.
   *
   * @param queue the queue
   * @param task the task
   * @throws InterruptedException if the thread was interrupted
   */
  protected abstract void putRequest(Q queue, SelectorTask task)
    throws InterruptedException;

  void addExitListener(final Runnable listener) {
    exitListeners.add(listener);
  }

  @Override
  public final void registerForAccept(
      final NIOConnector connector,
      final ServerSocketChannel serverSocketChannel) {
    // The connector is stopped when the selector thread ends, however it ends.
    addExitListener(() -> connector.stop());
    request(s -> {
      try {
        serverSocketChannel.register(s, SelectionKey.OP_ACCEPT, connector);
      }
      catch (ClosedChannelException e) {
        throw new IllegalStateException(
            "Unable to register server socket channel",
            e);
      }
    });
  }

  @Override
  public final void registerForInitialRead(
      ExecutionPool inboundThreadPool,
      int inboundBufferSize,
      ReadChannelHandler handler,
      ByteBuffer inboundBuffer) {
    InboundTask task =
        new InboundTask(
            inboundThreadPool,
            inboundBufferSize,
            handler,
            inboundBuffer);

    final SocketChannel socketChannel =
        handler.getChannel().getSocketChannel();

    final KeyAttachment attachment = new KeyAttachment(task);

    request(s -> {
      LOG.trace("registering {} with selector {}", handler, this);
      try {
        // The channel must be non-blocking before register, or register throws
        // IllegalBlockingModeException.
        socketChannel.configureBlocking(false);
        // interest ops are set to zero, they will be enabled when processing to
        // ensure that operations on the same channel are sequenced
        socketChannel.register(s, 0, attachment);
      }
      catch (IOException ex) {
        // If registration fails, the task is closed and never scheduled.
        LOG.debug("Unable to process registration ", ex);
        task.close(ex);
        return;
      }
      task.schedule();
      LOG.trace("dispatched first task for {}", task);
    });
  }

  @Override
  public final void registerForRead(SelectableChannel channel) {
    request(s -> {
      // keyFor returns null when the channel is not registered with this selector. Keys that are
      // not valid are skipped, because changing their interest ops would throw
      // CancelledKeyException.
      final SelectionKey key = channel.keyFor(s);
      if (key != null && key.isValid()) {
        int ops = key.interestOps();
        ops = ops | SelectionKey.OP_READ;
        key.interestOps(ops);
      }
    });
  }

  @Override
  public final void registerForWrite(SelectableChannel channel, SelectorOpCallback callbacks) {
    request(s -> {
      final SelectionKey key = channel.keyFor(s);
      if (key != null && key.isValid()) {
        int ops = key.interestOps();
        ops = ops | SelectionKey.OP_WRITE;
        // The cast requires the channel to have been registered through registerForInitialRead,
        // which attaches a KeyAttachment.
        key.interestOps(ops);

        // Attach the callbacks to the key
        ((KeyAttachment) key.attachment()).setWriteCallback(callbacks);
      }
    });
  }

  @Override
  public final void cancel(SelectableChannel channel) {
    request(s -> {
      final SelectionKey key = channel.keyFor(s);
      if (key != null) {
        key.cancel();
      }
    });
  }

  public final int keyCount() {
    if (isRunning()) {
      try {
        // The selector can close between the running check and this call.
        return selector.keys().size();
      }
      catch (ClosedSelectorException e) {
        // Ignore; must have closed since testing the flag
      }
    }
    return 0;
  }

  /**
   * Run the processing loop for the selector handling registrations, polling
   * the selector and handling results.
   *
   * @param requestQueue the request queue
   * @param selector the selector.
   * @param keyProcessor the key processor that handles the keys returned
   * from the polling the selector.
   * @param parameters the selector parameters
   *
   * @throws IOException if an I/O exception occurs
   */
  protected abstract void runProcessing(
      Q requestQueue,
      Selector selector,
      SelectedKeyProcessor keyProcessor,
      UnifiedSelectorParameters parameters)
      throws IOException;

  /**
   * Run the tasks on the request queue.
   *
   * @param selector the selector
   *
   * @return {@code true} if any tasks were run; {@code false} if there were no
   *     tasks to process.
   */
  protected final boolean processTasks(Selector selector) {
    // The queue is drained until empty, which includes tasks queued by the tasks run here.
    SelectorTask task = requestQueue.poll();
    if (task == null) {
      return false;
    }

    do {
      processTask(selector, task);
      task = requestQueue.poll();
    }
    while (task != null);

    return true;
  }

  /**
   * Run the supplied task.
   *
   * @param selector the selector
   * @param task the task to run
   *
   * @throws ClosedSelectorException if the selector was closed
   */
  protected final void processTask(Selector selector, SelectorTask task) {
    try {
      task.run(selector);
    }
    catch (ClosedSelectorException | DiffusionInterruptedException e) {
      throw e;
    }
    catch (RuntimeException e) {
      LOG.error("IO_NIO_SELECTOR_TASK_FAILURE", this, e);
    }
  }

  /**
   * Runnable that performs the selection processing.
   */
  private class SelectorRunnable
      implements Runnable {
    @Override
    public void run() {
      LOG.debug("Starting selector with parameters {}", parameters);
      try {
        // Begin processing, does not return unless the selector is closed.
        runProcessing(requestQueue, selector, keyProcessor, parameters);
      }
      catch (ClosedSelectorException e) {
        LOG.trace("Selector closed");
      }
      catch (DiffusionInterruptedException e) {
        LOG.debug("Stopping due to interrrupt", e);
      }
      catch (IOException ex) {
        LOG.error("IO_NIO_SELECTOR_THREAD_FAILURE", AbstractUnifiedSelector.this, ex);
      }
      finally {
        // The state leaves RUNNING before the selector closes, so new requests are ignored from
        // then on. The exit listeners run only after the state is STOPPED.
        changeState(InternalState.RUNNING, InternalState.STOPPING);
        try {
          selector.close();
        }
        catch (IOException bonus) {
          LOG.debug("Failed to close selector", bonus);
        }
        changeState(InternalState.STOPPING, InternalState.STOPPED);
        exitListeners.apply(Runnable::run);
      }
    }
  }

  /**
   * Attempt to transition to one state from another.
   *
   * @param from the state to change from
   * @param to the state to change to
   *
   * @return {@code true} if the state changed as a result of this method;
   *     {@code false} if the state was not changed.
   */
  private boolean changeState(InternalState from, InternalState to) {
    if (!state.compareAndSet(from, to)) {
      LOG.debug("{}: Failed to transition from {} to {}; currently {}",
          this, from, to, state);
      return false;
    }
    else {
      LOG.debug("{}: {} -> {}", this, from, to);
      return true;
    }
  }

  @Override
  public String toString() {
    return thread.getName();
  }
}
