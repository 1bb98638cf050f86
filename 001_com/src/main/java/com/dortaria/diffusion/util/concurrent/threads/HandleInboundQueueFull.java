package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.lockfree.utilities.BackOffIdleStrategy;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;

/**
 * A QueueFullHandler for inbound messages from a session.
 * <p>
 * Tasks are never discarded: the handler logs the full queue and then waits until the task can be queued.
 */
public enum HandleInboundQueueFull implements ExecutionPoolImpl.QueueFullHandler {
    INSTANCE;

    private static final Logger LOG = I18nLogger.getLogger(HandleInboundQueueFull.class);

    private final BackOffIdleStrategy wait = new BackOffIdleStrategy();

    @Override
    public void handleQueueFull(Runnable task, BlockingQueue<Runnable> queue, Thread thread) {
        // The queue size is read only for logging and may already be stale.
        if (LOG.isErrorEnabled()) {
            LOG.error("THREADS_INBOUND_QUEUE_FULL", thread, queue.size());
        }
        // Spin until the task has been queued
        int idleCounter = 0;
        // This blocks the calling producer until the worker frees a slot. The task is never
        // dropped and no exception is raised.
        while (!queue.offer(task)) {
            idleCounter = wait.idle(idleCounter);
        }
    }

}
