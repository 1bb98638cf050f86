package com.dortaria.diffusion.multiplexer.impl;

/**
 * Reports multiplexer cycles that took too long.
 */
public interface MultiplexerReporter {

    /**
     * Report a slow cycle.
     *
     * @param cycle the cycle number
     * @param events the number of events handled
     * @param eventsLatency the time spent handling events, in milliseconds
     * @param clients the number of clients processed
     * @param clientsLatency the time spent processing clients, in milliseconds
     */
    void reportSlowCycle(long cycle, int events, long eventsLatency, int clients, long clientsLatency);
}
