package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session.State;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.flowcontrol.ConversationSetFlowMeasurement;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state, listeners, principal, error handler and conversations common to internal sessions.
 * <p>
 * A session starts {@link State#CONNECTING}; closed states are final. When the session closes,
 * its open conversations are discarded with a {@link SessionClosedException}.
 */
@ThreadSafe
public abstract class AbstractInternalSession implements InternalSession {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractInternalSession.class);

    private final SessionConversationSetFactory conversationSetFactory;
    private final ConversationSetFlowMeasurement conversationFlowMeasurement;
    private final List<InternalSessionListener> listeners = new CopyOnWriteArrayList<>();

    private volatile ConversationSet conversations;
    private volatile String principal = "";
    /**
     * Until setErrorHandler replaces it, errors are only logged.
     */
    private volatile InternalErrorHandler errorHandler = error -> LOG.error("Session error: {}", error);

    /**
     * Read and written only under the session lock, which is why getState is synchronized.
     */
    @GuardedBy("this")
    private State state = State.CONNECTING;

    /**
     * Constructor.
     *
     * @param conversationSetFactory creates replacement conversation sets
     * @param conversations the initial conversation set
     * @param conversationFlowMeasurement the flow measurement of the conversations
     */
    protected AbstractInternalSession(
        SessionConversationSetFactory conversationSetFactory,
        ConversationSet conversations,
        ConversationSetFlowMeasurement conversationFlowMeasurement) {
        this.conversationSetFactory = conversationSetFactory;
        this.conversations = conversations;
        this.conversationFlowMeasurement = conversationFlowMeasurement;
    }

    @Override
    public final String getPrincipal() {
        return principal;
    }

    @Override
    public final void setPrincipal(String principal) {
        this.principal = principal;
    }

    @Override
    public final synchronized State getState() {
        return state;
    }

    /**
     * Change the state and notify the listeners.
     *
     * @param newState the new state
     * @return false if the session is already in that state or cannot move to it
     */
    protected final boolean setState(State newState) {
        final State oldState;
        // The check and the write share one lock, so two threads cannot both leave the same old
        // state. Logging, discarding and listener calls run outside the lock.
        synchronized (this) {
            oldState = state;
            if (!allowed(oldState, newState)) {
                return false;
            }
            state = newState;
        }
        LOG.debug("{}: {} -> {}", this, oldState, newState);
        if (newState.isClosed()) {
            // Discarded on another thread: a response handler holds its conversation's lock while
            // it runs, and may itself wait for the thread closing the session.
            final ConversationSet closed = conversations;
            CompletableFuture.runAsync(() -> closed.discardAll(new SessionClosedException()));
        }
        // Listeners are called in registration order, and one that throws is logged without
        // stopping the rest. The copy-on-write list means a listener added or removed during the
        // loop does not affect this notification.
        for (InternalSessionListener listener : listeners) {
            try {
                listener.onSessionEvent(this, oldState, newState);
            }
            catch (RuntimeException e) {
                LOG.warn("Session listener {} failed", listener, e);
            }
        }
        return true;
    }

    /**
     * Refused: staying in the same state, leaving a closed state, and returning to CONNECTING.
     * RECOVERING_RECONNECT is allowed only from CONNECTED_ACTIVE. For example, CONNECTED_ACTIVE to
     * RECOVERING_RECONNECT passes, while CONNECTING to RECOVERING_RECONNECT is refused.
     */
    private static boolean allowed(State oldState, State newState) {
        if (oldState == newState || oldState.isClosed()) {
            return false;
        }
        return newState != State.CONNECTING &&
            !(newState == State.RECOVERING_RECONNECT && oldState != State.CONNECTED_ACTIVE);
    }

    @Override
    public final boolean close() {
        // Returns false if the session is already closed, so a second close does not notify the
        // listeners again.
        return setState(State.CLOSED_BY_CLIENT);
    }

    @Override
    public final void addListener(InternalSessionListener sessionListener) {
        listeners.add(sessionListener);
    }

    @Override
    public final void removeListener(InternalSessionListener sessionListener) {
        listeners.remove(sessionListener);
    }

    @Override
    public final void setErrorHandler(InternalErrorHandler handler) {
        this.errorHandler = handler;
    }

    @Override
    public final InternalErrorHandler getErrorHandler() {
        return errorHandler;
    }

    @Override
    public final ConversationSet getConversations() {
        return conversations;
    }

    /**
     * @return the flow measurement of the conversations
     */
    protected final ConversationSetFlowMeasurement getConversationFlowMeasurement() {
        return conversationFlowMeasurement;
    }

    /**
     * Replace the conversation set, discarding every open conversation of the old one.
     *
     * @param reason the reason given to the discarded conversations
     */
    protected final void replaceConversationSet(Throwable reason) {
        // The new set is installed before the old one is discarded. Conversations started during
        // the discard, for example by failure callbacks, therefore land in the new set.
        final ConversationSet old = conversations;
        conversations = conversationSetFactory.newConversationSet();
        old.discardAll(reason);
    }
}
