package com.dortaria.diffusion.messagechannel;

import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;

import net.jcip.annotations.ThreadSafe;

/**
 * The multiplexer client that a message channel uses to run its network operations on the
 * multiplexer thread.
 */
@ThreadSafe
public interface MessageChannelMultiplexerClient extends MultiplexerExecutor {

    /**
     * Queue an event to the client's multiplexer.
     *
     * @param event the event
     */
    void enqueueEvent(MultiplexerEvent<MultiplexerState> event);

    /**
     * Run a task outside the multiplexer thread.
     *
     * @param runnable the task
     */
    void dispatchInNonMultiplexerThread(Runnable runnable);
}
