package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A handler in the inbound I/O chain. Its handleInput result tells the reader how to continue with
 * the next handler and the same buffer.
 */
public interface ReadChannelHandler {
    /**
     * @return the channel
    */
    NetworkChannel getChannel();

    /**
    * Handles some input that has arrived.
    *
    * @param buffer the buffer containing input
    * @return the ReadControl object telling how processing of the input is to
    * continue
    * @throws IOException when the channel encounters an unexpected error.
    */
    @InboundThreadOnly
    ReadControlSource.ReadControl handleInput(ByteBuffer buffer) throws IOException;

    /**
    * Handles the situation where end-of-file has been reached.
    */
    @InboundThreadOnly
    void handleEOF();

    /**
    * @return is this a connection handler
    */
    boolean isConnectionHandler();

    /**
    * Task to execute when close due to handler completion.
    *
    */
    void closeTask();

    /**
    * Task to execute when close due to I/O error.
    *
    * @param e the exception
    */
    void closeTaskOnError(IOException e);

    /**
    * @return the key that is to be used for thread affinity for this handler
    */
    Object inboundThreadAffinityKey();
}
