package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * The state a multiplexer keeps for each client registered with it. Only used on the multiplexer
 * thread.
 */
@MultiplexerOnly
public interface MultiplexerClientState {

    /**
     * @return the identity given by {@link MultiplexerState#register}, or -1 if not registered
     */
    int getIdentity();

    /**
     * Mark the client as queued for processing.
     *
     * @return true if the client was not already queued, and so must be added to the queue
     */
    boolean markForProcessing();

    /**
     * Called when the client is taken from the processing queue; clears the queued mark.
     *
     * @return true if the client should be processed
     */
    boolean requiresProcessing();

    /**
     * Process the client.
     *
     * @param multiplexerState the multiplexer state
     * @param now the current time in milliseconds
     * @return true if work was done
     */
    boolean process(MultiplexerState multiplexerState, long now);

    /**
     * Trim the client's recovery buffer.
     *
     * @param state the multiplexer state
     * @param now the current time in milliseconds
     */
    void trimRecoveryBuffer(MultiplexerState state, long now);
}
