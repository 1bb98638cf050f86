package com.dortaria.diffusion.util.concurrent.threads;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import org.jctools.queues.MpscBlockingConsumerArrayQueue;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Pool of single threads used for executing runnable tasks.
 * <p>
 * Ensures that tasks using a particular object affinity are always executed on the same thread.
 *
 */
@ThreadSafe
public final class ExecutionPoolImpl implements ExecutionPool {

    private static final Logger LOG = I18nLogger.getLogger(ExecutionPoolImpl.class);

    /**
     * Handler for attempting to add tasks to a full queue.
     */
    public interface QueueFullHandler {
        /**
         * Handle an attempt to add a task to a full queue.
         *
         * @param task to execute
         * @param queue that is full
         * @param thread that was selected for the task
         */
        void handleQueueFull(Runnable task, BlockingQueue<Runnable> queue, Thread thread);
    }

    private final ExecutionThread[] pool;
    private final QueueFullHandler queueFullHandler;

    /**
     * Creates a new instance with the default thread factory.
     *
     * @param name of the thread pool
     * @param size the number of worker threads in this pool
     * @param queueSize the number of tasks to queue for each thread
     * @param queueFullHandler to handle tasks that cannot be queued
     */
    public ExecutionPoolImpl(String name, int size, int queueSize, QueueFullHandler queueFullHandler) {
        this(new ThreadFactoryImpl(name), size, queueSize, queueFullHandler);
    }

    /**
     * Creates a new instance.
     *
     * @param threadFactory to create threads for this pool.
     * @param size the number of worker threads in this pool
     * @param queueSize the number of tasks to queue for each thread
     * @param queueFullHandler to handle tasks that cannot be queued
     */
    public ExecutionPoolImpl(ThreadFactory threadFactory, int size, int queueSize, QueueFullHandler queueFullHandler) {
        this.queueFullHandler = Objects.requireNonNull(queueFullHandler);

        if (size < 1) {
            throw new IllegalArgumentException("Size: " + size);
        }
        pool = new ExecutionThread[size];
        for (int i = 0; i < size; i++) {
            pool[i] = new ExecutionThread(threadFactory, queueSize);
        }
    }

    /**
     * Kick off the threads.
     */
    public void start() {
        forEachExecutionThread(ExecutionThread::start);
    }

    /**
     * Shutdown the pool's threads.
     */
    public void stop() {
        forEachExecutionThread(ExecutionThread::stop);
    }

    /**
     * Inspect the threads and their executors.
     *
     * @param consumer called with each Executor and Thread in the pool.
     */
    public void forEachThread(BiConsumer<Executor, Thread> consumer) {
        forEachExecutionThread(et -> consumer.accept(et, et.thread));
    }

    private void forEachExecutionThread(Consumer<ExecutionThread> consumer) {
        for (ExecutionThread thread : pool) {
            consumer.accept(thread);
        }
    }

    @Override
    public void execute(Object affinityKey, Runnable task) {
        // Objects.hashCode maps a null key to 0, so null keys always go to the first thread. The
        // remainder is taken before Math.abs, so it lies strictly between -length and length and
        // the index is always in range. For example, hash -7 with 4 threads gives -7 % 4 = -3,
        // which becomes 3.
        int tid = Math.abs(Objects.hashCode(affinityKey) % pool.length);
        pool[tid].execute(Objects.requireNonNull(task));
    }

    final private class ExecutionThread implements Executor {

        private final Thread thread;
        private final BlockingQueue<Runnable> queue;
        private volatile boolean stopped = false;

        ExecutionThread(ThreadFactory factory, int queueSize) {
            // Multi-producer, single-consumer queue: any thread may offer, but only the worker
            // thread, through process(), calls take.
            this.queue = new MpscBlockingConsumerArrayQueue<>(queueSize);
            this.thread = factory.newThread(this::process);
        }

        @Override
        public void execute(Runnable task) {
            // Once stopped, new tasks are rejected, and tasks still queued are never run because
            // the loop has exited.
            if (stopped) {
                throw new RejectedExecutionException(thread + " stopped");
            }

            /*
             * If we are already on the required (execution) thread, then we can invoke the task directly.
             */
            if (thread == Thread.currentThread()) {
                // Running inline keeps a worker from offering to its own queue. Only this thread
                // drains that queue, so a full queue could never empty while the handler waits.
                // The task runs ahead of any tasks already queued.
                task.run();
            }
            else if (!queue.offer(task)) {
                queueFullHandler.handleQueueFull(task, queue, thread);
            }
        }

        void start() {
            thread.start();
        }

        void stop() {
            // The flag is set before the interrupt so that a worker woken from take(), or
            // finishing a task, sees itself as stopped.
            stopped = true;
            thread.interrupt();
        }

        /**
         * Loop to read from the executor queue and invoke tasks until stopped.
         */
        private void process() {
            final BlockingQueue<Runnable> q = queue;
            while (!isStopped()) {
                Runnable task;
                try {
                    task = q.take();
                }
                catch (InterruptedException e) {
                    /* Exit on interrupt */
                    break;
                }
                runTask(task);
            }
        }

        private void runTask(Runnable task) {
            // Only Exception is caught and logged, so the loop keeps going. An Error escapes and
            // ends this worker thread.
            try {
                task.run();
            }
            catch (Exception e) {
                LOG.error("THREADS_UNCAUGHT_EXCEPTION", thread, e);
            }
        }

        private boolean isStopped() {
            // Checking the interrupt flag as well means an interrupt raised while a task runs ends
            // the loop once that task returns.
            return stopped || thread.isInterrupted();
        }
    }
}
