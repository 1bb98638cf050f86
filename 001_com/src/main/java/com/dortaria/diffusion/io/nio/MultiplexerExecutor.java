package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

/**
 * Runs tasks on a multiplexer thread.
 */
public interface MultiplexerExecutor {

    /**
     * A task run on the multiplexer thread.
     */
    @FunctionalInterface
    interface Task {
        /**
         * Run the task.
         *
         * @param directByteBufferPool the multiplexer's buffer pool
         */
        @MultiplexerOnly
        void execute(DirectByteBufferPool directByteBufferPool);
    }

    /**
     * Queue a task to run on the multiplexer thread.
     *
     * @param task the task
     */
    void executeInMultiplexer(Task task);
}
