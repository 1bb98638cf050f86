package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A bidirectional channel for sending and receiving messages.
 * <p>
 * Messages may be received at any time, however messages may only be sent
 * under certain protocol specific conditions, see {@link #prepareToSend()}.
 *
 *
 */
public interface MessageChannel {

    /**
     * Get the output buffer size for the channel.
     *
     * @return output buffer size in bytes
     */
    int getOutputBufferSize();

    /**
     * Gets the metadata of the last connection which was active on the channel.
     *
     * @return metadata of last connection
     */
    @MultiplexerOnly
    ConnectionInfo getConnectionInfo();

    /**
     * The channel is now available to attempt to send new messages.<br>
     * When a MessageSender successfully writes a message it can attempt to
     * send the next message immediately, however if the channel becomes busy
     * it may no longer be able to do so.<br>
     * If a {@link MessageChannel} implementation is going to initiate a write
     * outside of a {@link MessageSender#writeMessages}, it must first call
     * {@link #prepareToSend()} to make sure it is allowed to do so.<br>
     * Call this method once such write operations have completed.
     * <p>
     * Must be called on the MultiplexerThread.
     */
    void setReadyToSend();

    /**
     * Set the channel busy sending messages.<br>
     * For use by implementations which do out of band writes.<br>
     * Use of this API should not be mixed with the protocol for sending message via the
     * {@link MessageChannelSender}.
     * <p>
     * Must be called on the MultiplexerThread.
     */
    void setBusy();

    /**
     * Test if a client of this channel can initiate an out of band send to the remote endpoint.
     *
     * <p>
     * Request to initiate an out of band send operation.
     * <p>
     * Must be called on the MultiplexerThread.
     *
     * @return true if a client can initiate an out of band send, false otherwise.
     */
    @MultiplexerOnly
    boolean prepareToSend();

    /**
     * Is this channel open to send new outgoing messages? The outbound channel can be open
     * regardless of whether there is a connection to send messages over.
     * <p>
     * Must be called on the MultiplexerThread.
     *
     * @return True if the channel is open.
     */
    @MultiplexerOnly
    boolean isOutputOpen();

    /**
     * Closes the message channel outbound and, once that has completed,
     * calls {@link #onCloseOutbound(MessageChannelClosedReason, Throwable)}.
     * <p>
     * Must be called on the MultiplexerThread.
     *
     * @param reason reason for close
     * @param multiplexerExecutor The multiplexer executor
     * @param directByteBufferPool The direct byte buffer pool to use.
     */
    @MultiplexerOnly
    void closeOutbound(MessageChannelClosedReason reason, MultiplexerExecutor multiplexerExecutor, DirectByteBufferPool directByteBufferPool);

    /**
     * Called by an active {@link MessageSender} with the result of calling
     * {@link MessageSender#writeMessages}.
     * @param buffer the output buffer to write
     * @param directBufferPool The direct byte buffer pool to use.
     * @param partialWriteExecutor The multiplexer executor used to schedule a blocked write.
     */
    @MultiplexerOnly
    void writeResponse(ByteBuffer buffer, DirectByteBufferPool directBufferPool, MultiplexerExecutor partialWriteExecutor);

    /**
     * Closes the message channel.
     * @param reason reason for close
     * @param cause cause or null
     */
    void close(MessageChannelClosedReason reason, Throwable cause);

    /**
     * Closes the message channel because of a local request.
     */
    void requestLocalClose();

    /**
     * Called when the outbound side of the channel has been closed. Records the
     * reason and cause with which the listener is notified when the close completes.
     * Unlike {@link #close(MessageChannelClosedReason, Throwable)} does not close the
     * connection (if any).
     * <p>
     * Must be called on the MultiplexerThread.
     *
     * @param reason reason for close
     * @param cause cause or null
     */
    @MultiplexerOnly
    void onCloseOutbound(MessageChannelClosedReason reason, Throwable cause);

    /**
     * Notify the channel that the close has completed.
     *
     * @param reason reason for close
     */
    void onCloseCompleted(MessageChannelClosedReason reason);

    /**
     * Is this channel connected with a secure transport?
     *
     * @return true if connected securely
     */
    boolean isSecure();

    /**
     * Called by a {@link MessageFeeder} to send messages queued on the feeder,
     * invoked from the multiplexer thread.
     *
     * @param multiplexerState the multiplexer state to pass to user space wrappers
     * @param feeder the message feeder
     * @param now the current time in milliseconds to use for the sent time on a message
     * @param partialWriteExecutor The multiplexer executor used to schedule a blocked write.
     */
    @MultiplexerOnly
    void sendMessages(MultiplexerState multiplexerState, MessageChannelFeeder feeder, long now, MultiplexerExecutor partialWriteExecutor);

    /**
     * Try to flush any data pending in the internal servers output buffer.
     * @param directBufferPool The direct byte buffer pool to use.
     * @return True if all the bytes in the buffer have been flushed, false otherwise.
     * @throws IOException If there was an exception when attempting to flush the channel.
     */
    boolean nonBlockingFlush(DirectByteBufferPool directBufferPool) throws IOException;

    /**
     * Called when this channel becomes active.
     * @param listener The listener to set. Not null.
     */
    void setListener(MessageChannelListener listener);

    /**
     * Called when this channel becomes inactive, such as when a connection is dropped.
     */
    void removeListener();
}
