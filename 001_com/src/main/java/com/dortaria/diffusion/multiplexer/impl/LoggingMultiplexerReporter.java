/*
 * Provides one shared, stateless reporter that turns each slow multiplexer cycle into a single
 * warning log entry.
 */
package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A {@link MultiplexerReporter} that logs slow cycles as warnings.
 */
@Immutable
public final class LoggingMultiplexerReporter implements MultiplexerReporter {

    /**
     * The instance.
     */
    public static final LoggingMultiplexerReporter INSTANCE = new LoggingMultiplexerReporter();

    private static final Logger LOG = I18nLogger.getLogger(LoggingMultiplexerReporter.class);

    /**
     * Private so that INSTANCE is the only object of this class.
     */
    private LoggingMultiplexerReporter() {
    }

    @Override
    public void reportSlowCycle(long cycle, int events, long eventsLatency, int clients, long clientsLatency) {
        // Passes a message key, not text, to the i18n logger, with the five values in the order
        // the interface declares them.
        LOG.warn("MULTIPLEXER_SLOW_CYCLE", cycle, events, eventsLatency, clients, clientsLatency);
    }
}
