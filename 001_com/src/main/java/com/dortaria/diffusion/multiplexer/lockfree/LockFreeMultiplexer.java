package com.dortaria.diffusion.multiplexer.lockfree;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.MultiplexerCallerPriority;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.impl.AbstractMultiplexer;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerStateImpl;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import org.jctools.queues.MpscBlockingConsumerArrayQueue;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * A lock-free {@link AbstractMultiplexer} implementation that provides priority based protection against
 * excessive growth of the event queue.
 */
@NotThreadSafe
public class LockFreeMultiplexer<T extends MultiplexerStateImpl> extends AbstractMultiplexer<T> {
    /**
     * Fraction of queue capacity above which STANDARD priority callers must wait; other callers
     * may fill the queue to full capacity. With the default 0.6 and a qSize of 1000, the lower
     * threshold is 600.
     */
    private static final double THRESHOLD_BLOCK =
        Double.parseDouble(System.getProperty("diffusion.multiplexer.priority.threshold", "0.6"));

    /**
     * The threshold in milliseconds to use for adjusting the maximum number of events processed in one cycle.
     */
    private static final int EVENT_PROCESSING_THRESHOLD_MS = Integer.getInteger("diffusion.multiplexer.eventProcessingThreshold", 500);

    /**
     * Minimum number of events to process before checking clients.
     */
    private static final int MINIMUM_EVENT_BATCH = Integer.getInteger("diffusion.multiplexer.minimumEvents", 100);

    /**
     * Maximum number of events to process before checking clients.
     */
    private static final int MAXIMUM_EVENT_BATCH = Integer.getInteger("diffusion.multiplexer.maximumEvents", 100_000);

    private static final Logger LOG = I18nLogger.getLogger(LockFreeMultiplexer.class);
    private static final BackOffIdleStrategy WAIT = new BackOffIdleStrategy();

    private final MpscBlockingConsumerArrayQueue<MultiplexerEvent<MultiplexerState>> eventQueue;
    private final int lowerThreshold;
    private final int capacity;

    /**
     * The maximum number of events that can be process before checking clients. This value is adjusted before each cycle.
     */
    @MultiplexerOnly
    private int eventLimit = MAXIMUM_EVENT_BATCH;

    /**
     * Constructor.
     *
     * @param multiplexerState the state for the multiplexer client.
     * @param qSize the size of the queue.
     * @param backgroundThreadPool the pool of threads to execute background tasks.
     * @param daemonThread whether the multiplexer should be
     * created as a daemon thread.  See caveats on
     * {@link Thread#setDaemon(boolean)} before setting this to {@code true}.
     *
     */
    public LockFreeMultiplexer(T multiplexerState, int qSize, Executor backgroundThreadPool, boolean daemonThread) {
        super(multiplexerState, backgroundThreadPool, daemonThread);

        eventQueue = new MpscBlockingConsumerArrayQueue<>(qSize);
        capacity = qSize;
        lowerThreshold = (int) (capacity * THRESHOLD_BLOCK);
    }

    public final int getEventQueueSize() {
        return eventQueue.size();
    }

    @Override
    protected final void enqueue(MultiplexerEvent<MultiplexerState> event) {
        if (!eventQueue.offerIfBelowThreshold(event, lowerThreshold)) {
            handleQueueOverThreshold(event);
        }
    }

    private void handleQueueOverThreshold(MultiplexerEvent<MultiplexerState> event) {
        // STANDARD callers wait for the queue to fall below the lower threshold. Any other
        // priority first tries again against the full capacity.
        if (MultiplexerCallerPriority.get() == MultiplexerCallerPriority.Priority.STANDARD) {
            handleQueueFull(event, lowerThreshold);
        } else {
            if (!eventQueue.offerIfBelowThreshold(event, capacity)) {
                handleQueueFull(event, capacity);
            }
        }
    }

    private void handleQueueFull(MultiplexerEvent<MultiplexerState> event, int threshold) {
        // While initialising, an overflow throws instead of waiting for space.
        if (isInitialising()) {
            LOG.error("MULTIPLEXER_OVERFLOW", this);
            throw new IllegalStateException("Multiplexer overflow");
        }

        int idleCounter = 0;
        // Retry with back-off until space appears or the multiplexer stops. If it stops, the event
        // is cancelled instead of queued.
        while (!isStopped()) {
            if (eventQueue.offerIfBelowThreshold(event, threshold)) {
                return;
            }

            // Logged once when the idle counter reaches 100 and once more at 1000.
            if (idleCounter == 100) {
                LOG.info("MULTIPLEXER_EVENT_DELAYED", this);
            } else if (idleCounter == 1_000) {
                LOG.warn("MULTIPLEXER_EVENT_MORE_DELAYED", this);
            }

            idleCounter = WAIT.idle(idleCounter);
        }

        cancelEvent(event);
    }

    private boolean processEvents(MultiplexerRecorder recorder, long timeoutNanos) {
        // A zero timeout means client processing asked to run again at once, so the poll must not
        // block.
        MultiplexerEvent<MultiplexerState> event = timeoutNanos == 0 ? pollEvent() : pollEvent(timeoutNanos);

        // Called even when no event arrived, so getLastTime reflects the time after any wait.
        recorder.updateTime();

        if (event == null) {
            return false;
        }

        // At least one event to process
        processEvent(event);

        return processRemainingEvents(recorder);
    }

    private MultiplexerEvent<MultiplexerState> pollEvent() {
        return eventQueue.poll();
    }

    private MultiplexerEvent<MultiplexerState> pollEvent(long timeoutNanos) {
        MultiplexerEvent<MultiplexerState> event;

        int idleCounter = 0;
        // Spin with back-off up to the blocking poll threshold before falling back to a blocking
        // timed poll.
        while (idleCounter < WAIT.blockingPollThreshold()) {
            event = pollEvent();
            if (event != null) {
                return event;
            }
            idleCounter = WAIT.idle(idleCounter);
        }

        try {
            return eventQueue.poll(timeoutNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            throw new DiffusionInterruptedException(e);
        }
    }

    private boolean processRemainingEvents(MultiplexerRecorder recorder) {
        int limit = eventLimit;
        int count;
        // The count starts at 1 because processEvents has already handled one event, so the
        // recorder gets the full batch size.
        for (count = 1; count < limit; ++count) {
            if (isStopped()) {
                throw new DiffusionInterruptedException();
            }

            MultiplexerEvent<MultiplexerState> event = eventQueue.relaxedPoll();

            if (event == null) {
                break;
            }

            processEvent(event);
        }

        // Updates time as well
        long time = recorder.eventsProcessed(count);

        // Reaching the limit means more events may be waiting, so the caller does not idle.
        boolean limited = count == limit;
        if (time > EVENT_PROCESSING_THRESHOLD_MS) {
            // The cycle took too long, so the next batch is half of this one but at least
            // MINIMUM_EVENT_BATCH. For example, 1000 events taking 800 ms gives a limit of 500.
            eventLimit = Math.max(count >> 1, MINIMUM_EVENT_BATCH);
        } else if (limited) {
            // The batch hit its limit quickly, so the limit grows by half, capped at
            // MAXIMUM_EVENT_BATCH. For example, 1000 becomes 1500, and 90000 becomes 100000 rather
            // than 135000.
            eventLimit += Math.min(limit >> 1, MAXIMUM_EVENT_BATCH - limit);
        }

        return limited;
    }

    @Override
    protected final void runProcessing() {
        // The first cycle blocks until an event arrives.
        long timeoutNanos = Long.MAX_VALUE;
        MultiplexerStateImpl state = getMultiplexerState();
        MultiplexerRecorder recorder = state.getMultiplexerRecorder();

        for (;;) {
            recorder.startCycle();

            boolean processed = processEvents(recorder, timeoutNanos);

            timeoutNanos = state.processClient(recorder.getLastTime());

            // Only idle if the event limit was not reached and the timeout is positive
            boolean idle = !processed && timeoutNanos > 0;

            // postProcess can only shorten the next wait. The default Long.MAX_VALUE leaves it
            // unchanged.
            timeoutNanos = Math.min(timeoutNanos, postProcess(idle, recorder));

            recorder.endCycle(idle);
        }
    }

    @Override
    protected final void drainAndCancel() {
        eventQueue.drain(AbstractMultiplexer::cancelEvent);
    }

    /**
     * Template method for subclasses to override if they need to introduce a
     * final step during processing to, for example, accumulate statistics.
     *
     * @param idle {@code true} if the Multiplexer is idle, no events have been processed and the process call on the clients
     * did not return that the next process should be done immediately.
     * @param recorder Recorder for client processing
     * @return delay ns to idle if {@code idle == true}.
     */
    protected long postProcess(boolean idle, final MultiplexerRecorder recorder) {
        return Long.MAX_VALUE;
    }
}
