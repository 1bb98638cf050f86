package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * An event handled on the multiplexer thread.
 *
 * @param <S> the type of multiplexer state the event is handled against
 */
@FunctionalInterface
public interface MultiplexerEvent<S extends MultiplexerState> {

    /**
     * Handle the event.
     *
     * @param state the multiplexer state
     */
    @MultiplexerOnly
    void handleEvent(S state);
}
