package com.dortaria.diffusion.multiplexer;

/**
 * A {@link MultiplexerEvent} that is told when it will never be handled, for example because the
 * multiplexer has stopped.
 *
 * @param <S> the type of multiplexer state the event is handled against
 */
public interface CancellableMultiplexerEvent<S extends MultiplexerState> extends MultiplexerEvent<S> {

    /**
     * Called instead of {@link #handleEvent} when the event is discarded.
     */
    void cancel();
}
