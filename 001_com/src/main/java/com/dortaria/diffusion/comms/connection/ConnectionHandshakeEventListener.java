package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.client.session.SessionAttributes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * A listener that can be used for monitoring the connection handshake events.
 *
 */
public interface ConnectionHandshakeEventListener {

    /**
     * A no-op {@link ConnectionHandshakeEventListener}.
     */
    ConnectionHandshakeEventListener NOOP = new Noop();

    /**
     * A {@link ConnectionHandshakeEventListener} that writes info to the logs.
     */
    ConnectionHandshakeEventListener LOGGING = new Logging();

    /**
     * Called when the connection has been established.
     */
    void onConnection();

    /**
     * Called prior to connecting with the specified {@link SessionAttributes.Transport}.
     *
     * @param transport the transport to be used to connect
     */
    void onConnectionAttempt(SessionAttributes.Transport transport);

    /**
     * Called when all attempts to establish the connection have failed.
     */
    void onTransportsExhausted();

    /**
     * Called when a fatal exception was raised by the server during the handshake.
     */
    void onFatalConnectionException();

    /**
     * Logging implementation.
     */
    @Immutable
    final class Logging implements ConnectionHandshakeEventListener {

        private static final Logger LOG = I18nLogger.getLogger(Logging.class);

        /**
         * The private constructor leaves the shared LOGGING constant as the only instance.
         */
        private Logging() {
        }

        @Override
        public void onConnection() {
            // Success and exhaustion log at trace, while each attempt and each fatal response log
            // at debug. Individual attempts are therefore visible without enabling trace.
            LOG.trace("Connection established");
        }

        @Override
        public void onConnectionAttempt(SessionAttributes.Transport transport) {
            LOG.debug("Attempting to connect with {}", transport);
        }

        @Override
        public void onTransportsExhausted() {
            LOG.trace("All transports have been attempted");
        }

        @Override
        public void onFatalConnectionException() {
            // This reports a server response that ends the handshake rather than one that moves on
            // to another transport.
            LOG.debug("A non-retriable response was received from the server");
        }

    }

    /**
     * A no-op implementation of the listener.
     */
    @Immutable
    final class Noop implements ConnectionHandshakeEventListener {

        /**
         * The private constructor leaves the shared NOOP constant as the only instance. Pass it
         * where a listener is required but no monitoring is wanted.
         */
        private Noop() {
        }

        @Override
        public void onConnection() {
        }

        @Override
        public void onConnectionAttempt(SessionAttributes.Transport transport) {
        }

        @Override
        public void onTransportsExhausted() {
        }

        @Override
        public void onFatalConnectionException() {
        }

    }

}
