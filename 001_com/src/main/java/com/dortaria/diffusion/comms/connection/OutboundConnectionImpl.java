package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.comms.connection.request.ConnectOrReconnectRequest;
import com.dortaria.diffusion.comms.connection.request.ReconnectionRequest;
import com.dortaria.diffusion.comms.connection.response.ConnectionResponse;
import com.dortaria.diffusion.comms.connection.response.ResponseCode;
import com.dortaria.diffusion.exceptions.CustomCloseLogging;
import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.flowcontrol.FlowControl;
import com.dortaria.diffusion.flowcontrol.PendingOperations;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.ReadChannelHandler;
import com.dortaria.diffusion.io.nio.SelectorOperations;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.messagequeue.OutboundMessageQueue;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerEvent;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.multiplexer.messageclient.MessageQueueMultiplexerClientCallbacks;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.Exceptions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of the {@link OutboundConnection} interface.
 * <p>
 * Implemented to support being {@link #close() closed} in any state.
 * <p>
 * Once the handshake completes the {@link MessageChannel} is registered for an "initial read".
 * <p>
 * Once connected, sending messages ({@link MultiplexerEvent}s) is moved to the multiplexer thread.
 * <p>
 * The {@link #close()} operation of a connected connection queues a <tt>DropQueueAndSendClose</tt>
 * event to the multiplexer and waits, up to the server close grace period, for the connection to leave
 * the closing state.
 */
@ThreadSafe
final class OutboundConnectionImpl implements OutboundConnection {
    /**
     * Logger.
     */
    private static final Logger LOG =
        I18nLogger.getLogger(OutboundConnectionImpl.class);

    /**
     * Internal connection state.
     */
    private enum State {
        /**
         * Connections start here, and a FAILED connection returns here when it reconnects; CLOSING
         * is reachable so a handshake in progress can still be closed.
         */
        CONNECTING {
            @Override
            boolean allowedTransition(State newState) {
                return newState == CONNECTED
                    || newState == FAILED
                    || newState == CLOSING;
            }
        },
        /**
         * A live connection can only fail or be closed; reconnection first requires FAILED.
         */
        CONNECTED {
            @Override
            boolean allowedTransition(State newState) {
                return newState == FAILED
                    || newState == CLOSING;
            }
        },
        /**
         * Closing only ever ends in CLOSED, so a second close() or abort() finds changeState false
         * and does nothing more.
         */
        CLOSING {
            @Override
            boolean allowedTransition(State newState) {
                return newState == CLOSED;
            }
        },
        /**
         * Terminal state: no transition is allowed, so a closed connection is never reused.
         */
        CLOSED {
            @Override
            boolean allowedTransition(State newState) {
                return false;
            }
        },
        /**
         * A failed connection may be reconnected or closed, but never goes directly to CONNECTED.
         */
        FAILED {
            @Override
            boolean allowedTransition(State newState) {
                return newState == CONNECTING
                    || newState == CLOSING;
            }
        };

        abstract boolean allowedTransition(State newState);
    }

    /**
     * The outbound connection factory parameters.
     */
    private final OutboundConnectionFactoryParameters factoryParameters;

    /**
     * The connection arguments.
     */
    private final OutboundConnectionParameters connectionParameters;

    /**
     * Reconnection parameters.
     */
    private final ReconnectionParameters reconnectionParameters;

    // Message sending controls
    private final FlowControl flowControl;
    private final PendingOperations pendingOperations;
    private final OutboundMultiplexerClient multiplexerClient;

    private final MessageChannelListenerImpl messageListener;

    /**
     * The message channel shared between "reader" and "writer".
     */
    @GuardedBy("this")
    private MessageChannel messageChannel;

    @GuardedBy("this")
    private State state = State.CONNECTING;

    /**
     * Response from the last connection, this will be replaced on reconnection.
     */
    private volatile ConnectionResponse lastResponse;

    /**
     * Count of messages received from the server, sent on reconnection so the server can recover;
     * it is written only by the inbound thread and reset to 0 after message loss.
     */
    private volatile int lastServerSequence = 0;

    /**
     * Atomic field updater used to update the server sequence number.
     */
    private static final AtomicIntegerFieldUpdater<OutboundConnectionImpl> LAST_SERVER_SEQUENCE =
        AtomicIntegerFieldUpdater.newUpdater(OutboundConnectionImpl.class, "lastServerSequence");

    /**
     * Constructor.
     *
     * @param multiplexer         outbound multiplexer
     * @param messageQueue        the outbound queue the client holds
     * @param flowControl         flow control
     * @param pendingOperations   count of operations queued to the multiplexer
     * @param factoryParameters   the factory specific arguments
     * @param connectionParameters the connection arguments
     * @param reconnectionParameters the reconnection parameters, null if not reconnectable
     * @param connectionResponse  the handshake response
     * @param recoveryBufferSize number of messages that may be buffered for recovery
     * @param inboundThreadKey    the affinity key for the inbound thread
     */
    OutboundConnectionImpl(
        Multiplexer multiplexer,
        OutboundMessageQueue messageQueue,
        FlowControl flowControl,
        PendingOperations pendingOperations,
        OutboundConnectionFactoryParameters factoryParameters,
        OutboundConnectionParameters connectionParameters,
        ReconnectionParameters reconnectionParameters,
        ConnectionResponse connectionResponse,
        int recoveryBufferSize,
        Object inboundThreadKey) {

        this.factoryParameters = factoryParameters;
        this.reconnectionParameters = reconnectionParameters;
        this.connectionParameters = connectionParameters;
        messageListener = new MessageChannelListenerImpl(inboundThreadKey);
        multiplexerClient = new OutboundMultiplexerClient(
            multiplexer,
            new MultiplexerCallbacksImpl(),
            messageQueue,
            recoveryBufferSize);

        this.pendingOperations = pendingOperations;
        this.flowControl = flowControl;
        this.lastResponse = connectionResponse;
    }

    /**
     * @return the response from the last connection
     */
    @Override
    public ConnectionResponse getResponse() {
        return lastResponse;
    }

    /**
     * Close works from any state. Only a CONNECTED connection gets a graceful close; otherwise the
     * channel, or the multiplexer registration if there is no channel, is torn down directly.
     * onClosed is called only by the caller that wins the transition to CLOSING.
     */
    @Override
    public void close() {
        final boolean connected;
        final MessageChannel channel;
        synchronized (this) {
            // Read before the state change, because after it the state is always CLOSING and the
            // graceful path would never be chosen.
            connected = state == State.CONNECTED;
            if (!changeState(State.CLOSING)) {
                return;
            }
            channel = messageChannel;
        }
        flowControl.stopLogging();
        try {
            if (connected) {
                gracefulShutdown(channel);
            } else {
                if (channel != null) {
                    channel.requestLocalClose();
                } else {
                    multiplexerClient.unregister();
                }
            }
        } finally {
            // Runs even if the graceful wait is interrupted, so the connection always ends CLOSED
            // and listeners are told.
            changeState(State.CLOSED);
            connectionParameters.getConnectionCallbacks().onClosed();
        }
    }

    /**
     * Queue the close request behind the multiplexer and wait for the channel to close. If the
     * grace period expires, close locally. If interrupted, the channel is closed at once and the
     * interrupt is rethrown as an unchecked exception.
     */
    private void gracefulShutdown(MessageChannel channel) {
        // discard queued messages and ask the server to close
        multiplexerClient.enqueueEvent(new DropQueueAndSendClose());
        try {
            if (!awaitTransitionFromClosing(factoryParameters.getServerCloseGracePeriod())) {
                // graceful close has timed out
                channel.requestLocalClose();
            }
        } catch (InterruptedException e) {
            channel.close(MessageChannelClosedReason.UNEXPECTED_ERROR, e);
            throw new DiffusionInterruptedException(e);
        }
    }

    /**
     * Wait until another thread moves the state out of CLOSING, or until timeoutMillis has
     * elapsed. Remaining time is recomputed after each wake, because wait can return early or
     * spuriously. For example, with a 1000 ms timeout and a wake at 400 ms, the next wait is 600
     * ms.
     */
    private boolean awaitTransitionFromClosing(int timeoutMillis) throws InterruptedException {
        // will measure elapsed time, but also must check timeout from wait...
        final long start = SystemTime.currentTimeMillis();
        long now = start;
        synchronized (this) {
            // A channel closed by the server (dispatchCloseComplete clears it) also ends the wait
            while (state == State.CLOSING && messageChannel != null) {
                final long remaining = timeoutMillis - (now - start);
                if (remaining <= 0) {
                    return false;
                }
                wait(remaining);

                now = SystemTime.currentTimeMillis();
            }
            return true;
        }
    }

    /**
     * Forced close that skips the graceful handshake. The cleanup runs on the inbound thread, so
     * it is ordered after any messages already being delivered. notifyAll wakes a close() blocked
     * in awaitTransitionFromClosing.
     */
    @Override
    public void abort() {
        boolean changedState = changeState(State.CLOSING);
        multiplexerClient.closeMessageChannelAndUnregister(
            () -> executeInInboundThread(() -> {
                synchronized (this) {
                    messageChannel = null;

                    changeState(State.CLOSED);
                    notifyAll();
                }
                // Only the caller that moved the state to CLOSING reports onClosed, so the
                // callback is not repeated when close and abort race.
                if (changedState) {
                    connectionParameters.getConnectionCallbacks().onClosed();
                }
                LOG.debug("{} closed", this);
            })
        );
    }

    private void executeInInboundThread(Runnable action) {
        factoryParameters.getInboundThreadPool()
            .execute(messageListener.inboundThreadKey,  action::run);
    }

    @Override
    public void closeConnection(MessageChannelClosedReason reason, Throwable cause) {
        synchronized (this) {
            if (messageChannel != null) {
                messageChannel.close(reason, cause);
            }
        }
    }

    /**
     * Dispatch the handling of a closed message channel to the inbound thread,
     * thereby ensuring the ordering of events relative to messages.
     *
     * @param reason causing the failure to open or loss of connection
     * @param cause the cause of the close, may be null
     */
    private void dispatchCloseComplete(final MessageChannelClosedReason reason, final Throwable cause) {
        LOG.trace("dispatchCloseComplete {}", reason, cause);
        executeInInboundThread(() -> {
            // Queue overflow and message loss are not reported as lost connections: the state is
            // forced to FAILED and the connection is closed, so listeners see onClosed instead of
            // onLost.
            if (reason == MessageChannelClosedReason.MESSAGE_QUEUE_LIMIT_REACHED
                    || reason == MessageChannelClosedReason.MESSAGES_LOST) {
                // can simply close the connection. just tidy up the connection and 
                // normal connection closed processing will  handle the rest.
                synchronized (OutboundConnectionImpl.this) {
                    changeState(State.FAILED);                    
                    messageChannel = null;
                } 
                close();
            } else {
                final State oldState;
                final boolean lost;
                final MessageChannel channel;
                synchronized (OutboundConnectionImpl.this) {
                    oldState = state;
                    // Succeeds only from CONNECTING or CONNECTED. From CLOSING it fails, so a
                    // close in progress is not turned into a loss; notifyAll still wakes that
                    // close's wait.
                    lost = changeState(State.FAILED);
                    notifyAll();
                    channel = messageChannel;
                    messageChannel = null;
    
                    // Nothing will handle the loss, so release the multiplexer registration here.
                    if (!lost) {
                        multiplexerClient.unregister();
                    }
                }
    
                if (lost) {
                    // During CLOSING an EOF or closed channel is expected and is not logged.
                    logClose(channel, reason, cause, oldState == State.CLOSING);
                    //TODO needs to be changed to pass cause to onLost/onMaximumMessageSizeExceeded... 
                    if (reason == MessageChannelClosedReason.MESSAGE_TOO_LARGE) {
                        connectionParameters.getConnectionCallbacks().onMaximumMessageSizeExceeded();
                    } else {
                        connectionParameters.getConnectionCallbacks().onLost();
                    }
                }
            }
        });
    }

    /**
     * Blocking for flow control happens on the calling thread, before the message is queued, and
     * never on the multiplexer thread.
     */
    @Override
    public void sendMessage(Message message) {
        // Check flow control *here* rather than inside the multiplexer client,
        // to allow this thread to block.
        flowControl.apply();
        multiplexerClient.enqueueEvent(new SendMessage(message));
    }

    /**
     * Only allowed from FAILED; any other state throws. The handshake blocks the caller, then
     * resumes sequence numbers from where the previous connection stopped.
     */
    @Override
    public void reconnect(Consumer<ConnectionResponse> onConnection) throws IOException {
        if (reconnectionParameters == null) {
            throw new UnsupportedOperationException("Reconnection not supported: " + this);
        }

        synchronized (this) {
            if (!changeState(State.CONNECTING)) {
                throw new IllegalStateException("Not disconnected: " + this);
            }
        }

        final int availableClientSequence = multiplexerClient.getAvailableSequence();
        final ReconnectionRequest request = new ReconnectionRequest(
            lastResponse.getProtocolVersion(),
            reconnectionParameters.getConnectionType(),
            reconnectionParameters.getCapabilities(),
            lastResponse.getSessionToken(),
            availableClientSequence,
            lastServerSequence);

        final NetworkContext networkContext = factoryParameters.getNetworkContexts().next();

        // Block in this thread until the handshake has completed
        final ConnectionHandshakeResult handshakeResult;
        try {
            handshakeResult = factoryParameters.getCascadeDriver()
                    .reconnect(
                        reconnectionParameters.getServerDetails(),
                        networkContext,
                        request,
                        reconnectionParameters.getEventListener(),
                        factoryParameters.getMaximumMessageSize());
        } catch (IOException e) {
            //TODO pass on failure? share the behaviour of 'connect(...)'?
            changeState(State.FAILED);
            // The state has already moved back to FAILED, so the caller may try reconnecting
            // again.
            throw e;
        }

        // Complete the rest of the handshake in the caller thread
        final ConnectionResponse response = handshakeResult.getConnectionResponse();
        // The server could not recover, so both sequence counters restart from zero instead of
        // resending buffered messages.
        if (response.getCode() == ResponseCode.RECONNECTED_WITH_MESSAGE_LOSS){
            LOG.warn("COMMS_CONNECTION_RECONNECTED_WITH_MESSAGE_LOSS", this);
            //After message loss we want to reset the server sequence counter
            LAST_SERVER_SEQUENCE.set(this, 0);
            multiplexerClient.resetClientSequence();
        } else {
            // Resend buffered client messages after the last one the server acknowledged. For
            // example, a recovery sequence of 5 recovers from 4.
            multiplexerClient.recoverMessages(response.getRecoverySequence() - 1);
            LOG.info("COMMS_CONNECTION_RECONNECTED_WITH_MESSAGE_RECOVERY", this);
        }
        lastResponse = response;
        completeConnection(
            request,
            handshakeResult,
            networkContext.getSelector(),
            onConnection);
    }

    /**
     * Complete the connection establishment process.
     * @param connectionRequest the connection request
     * @param handshakeResult the result of the connection/reconnection handshake
     * @param selector the selector on which the channel was registered
     * @param onConnection callback to announce the connection has been established
     */
    void completeConnection(
        final ConnectOrReconnectRequest connectionRequest,
        final ConnectionHandshakeResult handshakeResult,
        final SelectorOperations selector,
        final Consumer<ConnectionResponse> onConnection) {
        // The channel is built before the state changes. If the change to CONNECTED fails, for
        // example because close() ran during the handshake, the exception is thrown and the
        // channel is never stored.
        final MessageChannel newMessageChannel = handshakeResult.getMessageChannelFactory().create(
            handshakeResult.getConnectionResponse(),
            handshakeResult.getChannel(),
            handshakeResult.getServerDetails(),
            connectionRequest.getConnectionType(),
            connectionRequest.getCapabilities(),
            multiplexerClient,
            messageListener,
            factoryParameters.getMaximumMessageSize());

        synchronized (this) {
            if (!changeState(State.CONNECTED)) {
                throw new IllegalStateException("Not connecting: " + this);
            }
            messageChannel = newMessageChannel;
        }
        flowControl.startLogging();

        // Finish initializing the multiplexer client state
        multiplexerClient.completeConnection(newMessageChannel);

        // onConnection is called before the channel starts reading, so the caller sees the
        // connection before any inbound message or close event arrives.
        onConnection.accept(handshakeResult.getConnectionResponse());

        // Start message channel
        final ReadChannelHandler readbleMessageChannel = (ReadChannelHandler) newMessageChannel;
        LOG.debug("Registering for initial read");
        selector.registerForInitialRead(
            factoryParameters.getInboundThreadPool(),
            connectionParameters.getInputBufferSize(),
            readbleMessageChannel,
            handshakeResult.getInitialBuffer());
    }

    /**
     * The single place where state changes. It returns false and leaves the state alone when the
     * transition table forbids the move; the log line is written outside the lock.
     */
    private boolean changeState(State newState) {
        final State oldState;
        synchronized (this) {
            oldState = state;
            if (!state.allowedTransition(newState)) {
                return false;
            }
            state = newState;
        }
        LOG.debug("{}: {} -> {}", this, oldState, newState);
        return true;
    }

    @Override
    public String toString() {
        // The field is volatile, so it is read once here to avoid a null check racing with
        // reconnection.
        final ConnectionResponse response = lastResponse;
        String idToReport = response !=null
                ? response.getSessionId().toString()
                : Integer.toHexString(hashCode());
        String stateDescription;
        synchronized (this) {
            stateDescription = state.toString();
        }
        return "Connection " + idToReport +
                " to " + connectionParameters +
                ' ' + stateDescription;
    }

    /**
     * Multiplexer callbacks implementation.
     */
    private final class MultiplexerCallbacksImpl implements MessageQueueMultiplexerClientCallbacks {
        @Override
        public long getReconnectPeriod() {
            return connectionParameters.getReconnectPeriod();
        }

        @Override
        public String toString() {
            return OutboundConnectionImpl.this.toString();
        }
    }

    /**
     * Message channel listener implementation.
     */
    private final class MessageChannelListenerImpl implements MessageChannelListener {
        private final Object inboundThreadKey;

        MessageChannelListenerImpl(Object inboundThreadKey) {
            this.inboundThreadKey = inboundThreadKey;
        }

        @Override
        public void messageSendComplete(
            MultiplexerState multiplexerState,
            SendResult result,
            int messageCount,
            int billedMessageCount,
            int bytesWritten,
            long startTime) {
            //TODO: add outbound message stats support?
        }

        @InboundThreadOnly
        @Override
        public void messageReceived(Message message) {
            // lazySet is enough because only the inbound thread increments this; readers on other
            // threads only need eventual visibility.
            LAST_SERVER_SEQUENCE.lazySet(OutboundConnectionImpl.this, lastServerSequence + 1);          
            try {
                connectionParameters
                    .getMessageHandler()
                    .handleMessage(message, OutboundConnectionImpl.this);
            } catch (ParseMessageException e) {
                // Error parsing message from server, fatal for connection, close connection synchronously
                LOG.error("COMMS_CONNECTION_CLIENT_INBOUND_PROCESSING_FAILURE", e);
                // A parse failure ends the connection. The close is reported back through
                // messageChannelClosed.
                closeConnection(MessageChannelClosedReason.UNEXPECTED_ERROR, e);
            }
        }

        @Override
        public Object inboundThreadAffinityKey() {
            return inboundThreadKey;
        }

        @Override
        public void updateInboundStatistics(
                int messageCount, int billedMessageCount, int bytesReceived) {
            //TODO: add inbound message stats support?
        }

        @Override
        public void messageChannelClosed(MessageChannelClosedReason reason, Throwable cause) {
            dispatchCloseComplete(reason, cause);
        }
    }

    /**
     * A multiplexer event to send a message to the server.
     */
    private final class SendMessage implements MultiplexerEvent<MultiplexerState> {
        private final Message message;

        /**
         * Constructor.
         *
         * @param message the message
         */
        SendMessage(Message message) {
            this.message = message;
            // Counted when the event is created and released when the multiplexer handles it, so
            // pending operations equals the number of events still queued.
            pendingOperations.increment();
        }

        @Override
        public void handleEvent(MultiplexerState multiplexerState) {
            pendingOperations.decrement();
            multiplexerClient.sendMessage(multiplexerState, message);
        }
    }

    /**
     * Multiplexer event to drop the outbound message queue and send close message.
     */
    private final class DropQueueAndSendClose implements MultiplexerEvent<MultiplexerState> {
        @Override
        public void handleEvent(MultiplexerState multiplexerState) {
            // Unsent messages are thrown away so that the close request is the next message sent.
            multiplexerClient.getMessageQueue().clear();
            multiplexerClient.sendMessage(multiplexerState, CloseRequestMessage.INSTANCE);
        }
    }
    //TODO replace this with the same logic as the server.
    private void logClose(
        MessageChannel channel,
        MessageChannelClosedReason reason,
        Throwable cause,
        boolean expectEOF) {
        // A null cause is never logged; an expected EOF or closed channel while closing is also
        // skipped.
        if (cause != null) {
            boolean isClosed = expectEOF
                    && (cause instanceof EOFException || cause instanceof ClosedChannelException);
            if (!isClosed) {
                final String acceptableClose = Exceptions.acceptableCloseDescription(cause);
                if (acceptableClose != null) {
                    LOG.info("IO_CONNECTION_LOST", this, acceptableClose);
                    LOG.debug("{} : {} {}", channel, reason, acceptableClose, cause);
                } else if (cause instanceof CustomCloseLogging &&
                        ((CustomCloseLogging) cause).getOmitStackTrace()) {
                    LOG.warn("IO_MESSAGECHANNEL_EXCEPTION", channel, reason);
                } else {
                    LOG.warn("IO_MESSAGECHANNEL_EXCEPTION", channel, reason, cause);
                }
            }
        }
        // otherwise do nothing, an expected close is not logged here
    }
}
