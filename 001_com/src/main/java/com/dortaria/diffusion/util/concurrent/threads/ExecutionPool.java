package com.dortaria.diffusion.util.concurrent.threads;

/**
 * Runs tasks on a pool of threads; tasks with the same affinity key run on the same thread, in
 * the order they were submitted.
 */
public interface ExecutionPool {

    /**
     * Run a task.
     *
     * @param affinityKey selects the thread; may be null
     * @param task the task
     * @throws java.util.concurrent.RejectedExecutionException if the pool has been stopped
     */
    void execute(Object affinityKey, Runnable task);
}
