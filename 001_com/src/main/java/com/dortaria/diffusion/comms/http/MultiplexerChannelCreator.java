package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Creates a network channel and tracks its open/close state.
 */

public class MultiplexerChannelCreator {
    /**
     * Logging.
     */
    private static final Logger LOG = I18nLogger.getLogger(MultiplexerChannelCreator.class);
    /**
     * Every transition swaps a whole State with compareAndSet, so the state and its channel always
     * change together.
     */
    private static final AtomicReferenceFieldUpdater<MultiplexerChannelCreator, State> STATE_UPDATER =
        AtomicReferenceFieldUpdater.newUpdater(MultiplexerChannelCreator.class, State.class, "state");

    /**
     * Immutable state.
     *
     */
    @Immutable
    private static final class State {

        /**
         * After a close, CLOSED keeps the last channel, so getChannelToClose can still return it.
         * Only the initial CLOSED state has no channel.
         */
        private static final int CLOSED = 0;
        private static final int OPENING = 1;
        private static final int OPEN = 2;
        private static final int CLOSING = 3;
        private static final int FAILED = 4;

        private final int state;
        private final NetworkChannel channel;

        private State(int state) {
            this(state, null);
        }

        private State(int state, NetworkChannel channel) {
            this.state = state;
            this.channel = channel;
        }


        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            switch (state) {
            case CLOSED:
                sb.append("[CLOSED]").append(": ").append(channel);
                break;
            case OPENING:
                sb.append("[OPENING]");
                break;
            case OPEN:
                sb.append("[OPEN]").append(": ").append(channel);
                break;
            case CLOSING:
                sb.append("[CLOSING]").append(": ").append(channel);
                break;
            case FAILED:
                sb.append("[FAILED]");
                break;
            default:
                sb.append("[UNKNOWN]");
                break;
            }

            return sb.toString();
        }
    }

    /**
     * compareAndSet compares by identity, so a transition succeeds only against the exact State
     * instance that was read.
     */
    private static final State INITIAL_STATE = new State(State.CLOSED);
    private final ChannelCreationConfiguration configuration;
    private final MessageChannelMultiplexerClient executor;

    // Updated through STATE_UPDATER.
    private volatile State state = INITIAL_STATE;

    MultiplexerChannelCreator(
        ChannelCreationConfiguration config,
        final MessageChannelMultiplexerClient executor) {
        configuration = config;
        this.executor = executor;
    }

    MultiplexerChannelCreator(
        ChannelCreationConfiguration config,
        final  MessageChannelMultiplexerClient executor,
        NetworkChannel networkChannel
        ) {
        this(config, executor);
        // The assert runs only with -ea. Otherwise a closed channel is accepted and the creator
        // starts OPEN.
        assert networkChannel.isOpen() : "NetworkChannel provided was closed";
        this.state = new State(State.OPEN, networkChannel);
    }

    /**
     *  Connect to the server using an outbound connection.
     * @return a {@link CompletableFuture} that is completed when the connect succeeds or fails
     */
    @MultiplexerOnly
    public CompletableFuture<NetworkChannel> connect() {
        State current = state;
        // OPENING carries over any channel from an earlier close. It is null only when opening
        // from the initial state.
        State openingState = new State(State.OPENING, current.channel);
        // Only open the connection if the channel is initially closed
        if (current.state == State.CLOSED && STATE_UPDATER.compareAndSet(this, current, openingState)) {
            CompletableFuture<NetworkChannel> channelCreation = new CompletableFuture<>();
            NetworkChannelCreator registrar = new NetworkChannelCreator(
                configuration.getNetworkChannelFactory(),
                configuration.getServerDetails(),
                configuration.getNetworkContext(),
                channelCreation);
            // Creation runs on a non-multiplexer thread and completes channelCreation from there.
            executor.dispatchInNonMultiplexerThread(registrar);
            // Callers get the stage returned by whenComplete. An exception thrown inside the
            // action fails that stage even though channelCreation succeeded.
            return channelCreation.whenComplete((nc, f) -> {
                if (nc != null) {
                    // nc is closed before throwing so the new channel is not left open when the
                    // state is no longer OPENING.
                    if (!STATE_UPDATER.compareAndSet(this, openingState, new State(State.OPEN, nc))) {
                        // This should never happen because OPENING can only be changed by the multiplexer thread,
                        // and this whenComplete() stage should also be running on the multiplexer thread.
                        nc.close();
                        throw new IllegalStateException("Could not transition from OPENING to OPEN");
                    } else {
                        // In the success case, we need the multiplexer thread to register for the initial read
                        configuration
                            .getNetworkContext()
                            .getSelector()
                            .registerForInitialRead(configuration.getExecutionPool(),
                                configuration.getServerDetails().getInputBufferSize(),
                                configuration.getInitialHandler(),
                                null);
                    }
                } else {
                    // The returned stage keeps the original failure. The compareAndSet does
                    // nothing if another transition has already replaced the OPENING state.
                    STATE_UPDATER.compareAndSet(this, openingState, new State(State.FAILED, openingState.channel));
                }
            });
        } else {
            // Any state other than CLOSED or FAILED that has a channel returns it, already completed,
            // with no state change. This includes CLOSING. FAILED is final: its channel is closed.
            if (current.channel != null && current.state != State.FAILED) {
                // State was not CLOSED, so return the channel that is present.
                return CompletableFuture.completedFuture(current.channel);
            } else {
                // Something else IS wrong
                return CompletableFutures.failedFuture(new IllegalStateException(
                    "Aborting connection because channel is in unexpected state:: " + this));
            }
        }
    }

    public boolean isConnectionPending() {
        return state.state == State.OPENING;
    }

    public boolean isConnected() {
        return state.state == State.OPEN;
    }

    public boolean isConnectedOutbound() {
        State current = state;
        // OPEN states are only built with a channel here, so no null check is made.
        return current.state == State.OPEN && !current.channel.isOutputShutdown();
    }

    public boolean isFailed() {
        return state.state == State.FAILED;
    }

    public void close() {
        LOG.debug("close(): {}", this);
        State current = state;
        // Wait until OPENING has finished
        while (current.state == State.OPENING) {
            current = state;
        }
        if (current.state == State.OPEN) {
            // Only OPEN moves to CLOSING, and the channel is not closed here. A lost compareAndSet
            // is not retried.
            STATE_UPDATER.compareAndSet(this, current, new State(State.CLOSING, current.channel));
        }
    }

    public void completeClose() {
        LOG.debug("completeClose(): {}", this);
        State current = state;
        if (current.state == State.CLOSING) {
            // The channel is kept so getChannelToClose still returns it once CLOSED.
            STATE_UPDATER.compareAndSet(this, current, new State(State.CLOSED, current.channel));
        }
    }

    /**
     * Close the network channel immediately.
     */
    public final void shutdown() {
        State current = state;
        // Returns only after closing an OPEN or CLOSING channel, or on seeing FAILED or CLOSED. In
        // OPENING it keeps rereading the state.
        while (current.state != State.FAILED && current.state != State.CLOSED) {
            if ((current.state == State.OPEN || current.state == State.CLOSING)
                && STATE_UPDATER.compareAndSet(this, current, new State(State.CLOSED, current.channel))) {
                // The channel is closed after a successful swap, so only the winning thread closes
                // it.
                current.channel.close();
                return;
            }
            current = state;
        }
    }

    /**
     * Close the network channel immediately and move to failed state
     */
    public final void fail() {
        State current = state;
        // Retries until FAILED is set from any state, including FAILED itself. Any channel kept by
        // the previous state is then closed, even one already closed.
        while (!STATE_UPDATER.compareAndSet(this, current, new State(State.FAILED, current.channel))) {
            current = state;
        }
        if (current.channel != null) {
            current.channel.close();
        }
    }

    public NetworkChannel getChannel() {
        State current = state;
        // Throws only for OPENING with no channel. It returns null in the initial state or a
        // FAILED state without a channel.
        if (current.state == State.OPENING && current.channel == null) {
            throw new IllegalStateException(
                "Channel should not be null but state is " + current + " for " + current.channel + " " + this);
        }
        return current.channel;
    }

    public NetworkChannel getChannelToClose() {
        State current = state;
        // Returns null for OPEN, OPENING and FAILED, so a channel comes back only after close(),
        // completeClose() or shutdown() has moved past OPEN.
        if (current.state == State.CLOSING || current.state == State.CLOSED) {
            return current.channel;
        }
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + ":" + state;
    }

}
