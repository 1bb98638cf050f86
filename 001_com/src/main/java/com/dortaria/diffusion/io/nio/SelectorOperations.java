package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.selector.SelectorTask;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;

/**
 * Defines operations that are supported by a unified thread processing
 * tasks and selections.
 */
public interface SelectorOperations {

    /**
     * Request a task to be executed on processing thread.
     *
     * @param task to run on the processing thread.
     */
    void request(SelectorTask task);

    /**
     * Register a channel for accept operations.
     *
     * @param connector for the channel
     * @param serverChannel for the connector
     */
    void registerForAccept(NIOConnector connector, ServerSocketChannel serverChannel);
    
    /**
     * Register a channel for initial read into the supplied buffer before
     * passing to the setup handler.
     *
     * @param setupTaskExecution setup task execution
     * @param initialMessageSize for encoding initial connection message
     * @param setupHandler for the connector
     * @param connectionBuffer for the suggested input stream
     */
    void registerForInitialRead(ExecutionPool setupTaskExecution,
        int initialMessageSize,
        ReadChannelHandler setupHandler,
        ByteBuffer connectionBuffer);

    /**
     * Register a channel for read operations.
     *
     * @param channel which has the data
     */
    void registerForRead(SelectableChannel channel);

    /**
     * Register a channel for write operations.
     *
     * @param channel which can take the data
     * @param writeCallback to indicate the write is scheduled
     */
    void registerForWrite(SelectableChannel channel, SelectorOpCallback writeCallback);

    /**
     * Cancel the specified channel.
     * 
     * @param channel to cancel.
     */
    void cancel(SelectableChannel channel);
}
