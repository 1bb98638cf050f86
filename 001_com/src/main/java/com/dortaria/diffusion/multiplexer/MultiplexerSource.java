package com.dortaria.diffusion.multiplexer;

/**
 * Supplies multiplexers to the objects that need one.
 *
 * @param <M> the type of multiplexer supplied
 */
public interface MultiplexerSource<M extends Multiplexer> {

    /**
     * @return the multiplexer to use for a new client
     * @throws IllegalStateException if the source is not running
     */
    M nextMultiplexer();
}
