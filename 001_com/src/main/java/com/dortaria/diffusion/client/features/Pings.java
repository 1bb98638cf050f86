package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session ping operation.
 */
public interface Pings extends Feature {

    /**
     * Sends a ping request to the server and completes when the response
     * is received.
     *
     * @return a CompletableFuture for the ping
     */
    CompletableFuture<PingDetails> pingServer();

    /**
     * Sends a ping request to the server. The {@link PingCallback} is invoked
     * when the response is received.
     *
     * @param callback the ping callback.
     * @deprecated replaced by {@link #pingServer()}
     */
    @Deprecated
    void pingServer(PingCallback callback);

    /**
     * Sends a ping request to the server. The {@link PingContextCallback} is
     * invoked when the response is received.
     *
     * @param <C> The type of the context
     * @param context the ping context
     * @param callback the ping context callback.
     * @see PingContextCallback
     * @deprecated replaced by {@link #pingServer()}
     */
    @Deprecated
    <C> void pingServer(C context, PingContextCallback<C> callback);

    // ------------------
    // CALLBACK METHODS.
    // -----------------

    /**
     * Callback notification for a session ping operation.
     *
     * @deprecated replaced by {@link #pingServer()}
     */
    @Deprecated
    public interface PingCallback extends Callback {

        /**
         * Invoked when the ping response is received from the server.
         *
         * @param details the ping details
         */
        void onPingResponse(PingDetails details);

        /**
         * Default implementation of PingCallback that logs all
         * notifications to a logger.
         */
        class Default extends Callback.Default implements PingCallback {
            /**
             * Logger keyed to this nested Default, separate from the one in Callback.Default,
             * which handles onDiscard.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(PingCallback.Default.class);

            /**
             * Only the response is handled here; discard handling is inherited from
             * Callback.Default.
             */
            @Override
            public void onPingResponse(PingDetails details) {
                // The callback instance is logged first so interleaved pings can be told apart.
                LOG.debug("{} - Ping response : {}", this, details);
            }

        }
    }

    /**
     * Context callback notification for a session ping operation.
     *
     * @see PingCallback
     * @deprecated replaced by {@link #pingServer()}
     */
    @Deprecated
    public interface PingContextCallback<C> extends ContextCallback<C> {

        /**
         * Invoked when the ping response is received from the server.
         *
         * @param context the ping context
         * @param details the ping details
         */
        void onPingResponse(C context, PingDetails details);

        /**
         * Default implementation of PingContextCallback that logs all
         * notifications to a logger.
         *
         * @see ContextCallback.Default
         */
        class Default<C> extends ContextCallback.Default<C>
                implements PingContextCallback<C> {
            /**
             * Logger keyed to this nested Default; discard handling comes from
             * ContextCallback.Default.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(PingContextCallback.Default.class);

            /**
             * The context is only logged here, never inspected, so a null context is allowed.
             */
            @Override
            public void onPingResponse(C context, PingDetails details) {
                // The context goes last in the message because it is caller-defined and may print
                // at any length.
                LOG.debug("{} - Ping response {}, context={}",
                    this, details, context);
            }

        }
    }

    /**
     * The ping details.
     * <p>
     * Ping details contain the time of the ping and the measured round trip
     * time.
     */
    public interface PingDetails {

        /**
         * Get the time of the ping request.
         *
         * @return the ping timestamp
         */
        long getTimestamp();

        /**
         * Get the measured round trip time for the ping.
         *
         * @return the round trip time
         */
        long getRoundTripTime();
    }
}
