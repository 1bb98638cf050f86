package com.dortaria.diffusion.client.session.reconnect;

/**
 * A strategy deciding when, and whether, a session that has lost its
 * connection tries to reconnect.
 */
public interface ReconnectionStrategy {

    /**
     * Called when the session has lost its connection and may reconnect.
     * The strategy must eventually call either
     * {@link ReconnectionAttempt#start()} or {@link ReconnectionAttempt#abort()}.
     *
     * @param reconnectionAttempt the attempt to start or abort
     */
    void performReconnection(ReconnectionAttempt reconnectionAttempt);

    /**
     * A single reconnection attempt, passed to the strategy.
     */
    interface ReconnectionAttempt {

        /**
         * Start the attempt to reconnect.
         */
        void start();

        /**
         * Abandon reconnection; the session is closed.
         */
        void abort();
    }
}
