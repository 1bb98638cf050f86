package com.pridelia.gateway.client.publisher;

import com.pridelia.gateway.services.Update;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract {@link UpdatePublisher} having a queue of {@link Update} which is ordered per Diffusion topic path
 * and acts in a thread safe manner.
 * <b>Note:</b> {@link UpdateQueuesPublisher#run(String)} should handle scheduling the next queued update.
 * <p>
 * <b>Thread safety note:</b> Access to this class's internal data structures is not immutably thread safe.
 * </p>
 */
@ThreadSafe
public abstract class UpdateQueuesPublisher implements UpdatePublisher {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateQueuesPublisher.class);

    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * A queue is created on the first publish for a path and is never removed from this map.
     */
    @GuardedBy("this")
    private final Map<String, LinkedBlockingQueue<Update>> updatesQueueMap;

    /**
     * Holds at most one entry per path. The entry stays until run calls scheduleNext or
     * removeFuture, which keeps updates for a path from running concurrently.
     */
    @GuardedBy("this")
    private final Map<String, Future<?>> queueFutureMap;

    /**
     * Constructor.
     *
     * @param scheduledExecutorService {@link ScheduledExecutorService} for running {@link Update} on a queue.
     */
    protected UpdateQueuesPublisher(ScheduledExecutorService scheduledExecutorService) {
        this.updatesQueueMap = new HashMap<>();
        this.queueFutureMap = new HashMap<>();
        this.scheduledExecutorService = scheduledExecutorService;
    }

    /**
     * Executed by the scheduled executor to process the queued updates for a Diffusion topic path.
     *
     * @param path Diffusion topic path of the {@link Update}.
     */
    protected abstract void run(String path);

    /**
     * Publishes the provided update by queuing for execution.
     *
     * @param update {@link Update} to publish.
     */
    @Override
    public final synchronized void publish(Update update) {
        final String path = update.getPath();
        final BlockingQueue<Update> updates = updatesQueueMap.computeIfAbsent(path, x -> new LinkedBlockingQueue<>());

        // Enqueueing and scheduling share a lock with scheduleNext, so an update added while a run
        // is finishing is never left without a scheduled run.
        updates.add(update);
        if (LOG.isTraceEnabled()) {
            LOG.trace("{} updates in queue for {}", updates.size(), path);
        }

        schedule(path);
    }

    // Internal methods

    /**
     * Polls an {@link Update} from the queue if present.
     *
     * @param path Diffusion topic path for the queue.
     * @return {@link Update}.
     */
    protected final synchronized Update poll(String path) {
        // Throws NullPointerException for a path that was never published. Returns null when the
        // queue is empty.
        return updatesQueueMap.get(path).poll();
    }

    /**
     * Removes the scheduled future for a provided Diffusion topic path.
     *
     * @param path Diffusion topic path.
     */
    protected final synchronized void removeFuture(String path) {
        queueFutureMap.remove(path);
    }

    /**
     * Removes the current queued {@link SourceUpdate} future from the cache and submits the next
     * {@link SourceUpdate} to the scheduler if present.
     *
     * @param path Diffusion topic path.
     */
    protected final synchronized void scheduleNext(String path) {
        // Must come first, because schedule submits only when no future is recorded for the path.
        removeFuture(path);
        // An empty queue leaves no future, so the next publish schedules a fresh run.
        if (!updatesQueueMap.get(path).isEmpty()) {
            schedule(path);
        }
    }

    /**
     * Gets count of remaining {@link Update} on a queue for the provided Diffusion topic path.
     * Not thread safe. For tests.
     *
     * @param path Diffusion topic path.
     * @return count of remaining {@link Update} on the queue for the provided Diffusion topic path.
     */
    public final int getUpdatesCount(String path) {
        return updatesQueueMap.get(path).size();
    }

    /**
     * Checks whether a future exists for the provided Diffusion topic path.
     * Not thread safe. For tests.
     *
     * @param path Diffusion topic path.
     * @return value describing whether a future exists for the path.
     */
    public final boolean containsFutureForPath(String path) {
        return queueFutureMap.containsKey(path);
    }

    /**
     * Schedules an {@link Update} to the underlying execution mechanism.
     *
     * @param path Diffusion topic path.
     */
    private synchronized void schedule(String path) {
        Future<?> future = queueFutureMap.get(path);
        final LinkedBlockingQueue<Update> updates = updatesQueueMap.get(path);

        // Submitting only when no future exists gives one run at a time per path, taking updates
        // in queue order.
        if (future == null && !updates.isEmpty()) {
            future = scheduledExecutorService.submit(() -> run(path));
            queueFutureMap.put(path, future);
        }
    }
}
