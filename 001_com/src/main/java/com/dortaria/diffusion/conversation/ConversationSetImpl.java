package com.dortaria.diffusion.conversation;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of a set of conversations in a specific context.
 *
 * <p>
 * The implementation does not preclude re-using
 * {@link ConversationId}
 * instances across different ConversationSetImpl but one must exercise care
 * when handling such ids as the responses are not guaranteed to be processed
 * in the same order between instances.
 *
 */
@ThreadSafe
public final class ConversationSetImpl implements ConversationSet {

    private static final Logger LOG = I18nLogger.getLogger(ConversationSetImpl.class);

    /**
     * Allocate a unique id to each conversation set for tagging log messages.
     */
    private static final AtomicLong NEXT_SET_ID = new AtomicLong(0L);

    /**
     * Unique id for this conversation set.
     */
    private final long conversationSetID;

    /**
     * Allocates new conversation ids.
     */
    private final ConversationIdGenerator idGenerator;

    /**
     * All the live state for each conversation.
     */
    private final ConcurrentMap<ConversationId, Conversation> byID = new ConcurrentHashMap<>(16, 0.75f, 1);

    /**
     * Set once the set is discarded.
     */
    private final AtomicReference<Throwable> setDiscardReason = new AtomicReference<Throwable>();

    /**
     * Constructor.
     */
    ConversationSetImpl(ConversationIdGenerator idGenerator) {
        // Set ids start at 1 and are only used to tag log messages.
        conversationSetID = NEXT_SET_ID.incrementAndGet();
        this.idGenerator = idGenerator;
    }

    @Override
    public ConversationId newConversation(ResponseHandler responseHandler) {
        return newConversation(cid -> {}, responseHandler);
    }

    @Override
    public ConversationId newConversation(Consumer<ConversationId> onOpen, ResponseHandler responseHandler) {
        ConversationId id = idGenerator.create();
        Conversation ch = new Conversation(responseHandler);
        // The conversation is registered before onOpen runs, so a response that arrives during
        // onOpen finds it. Ids must be unique: with assertions off, a duplicate leaves the earlier
        // conversation under the id.
        Conversation old = byID.putIfAbsent(id, ch);
        assert old == null : old;
        try {
            onOpen.accept(id);
        } catch (Throwable t) {
            // A failed onOpen marks the conversation EXCEPTION and removes it before rethrowing,
            // so no entry is left behind.
            completedExceptionally(id, ch, t);
            throw t;
        }
        // Checked after registering, so a conversation added while or after discardAll ran is
        // still discarded rather than left in the map forever.
        Throwable reason = setDiscardReason.get();
        if (reason != null) {
            discard(id, reason);
        }
        return id;
    }

    /**
     * Common exception handling of application response handlers.
     *
     * @param id the id of the conversation
     * @param c the state for the conversation
     * @param t the throwable to handle
     */
    private void completedExceptionally(ConversationId id, Conversation c, Throwable t) {
        LOG.debug("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, t);
        c.setFinished(State.EXCEPTION);
        byID.remove(id);
    }

    @Override
    public void respond(ConversationId id, Object response) throws NoSuchConversationException {
        Conversation ch = byID.get(id);
        if (ch == null) {
            LOG.debug("No conversation for cid={} response={}", id, response);
            throw new NoSuchConversationException(id);
        }
        // If the handler throws, Conversation.respond has already removed the entry, and the
        // throwable propagates from here.
        Result r = ch.respond(id, response);
        switch (r) {
            case ALREADY_FINISHED:
                // This can happen when a response arrives at the same time
                // as cancellation/discard of the conversation. Only one of
                // the responses can be delivered.
                throw new NoSuchConversationException(id);

            case HANDLED_AND_ACTIVE:
                // Not closed by the handler. Still on the "map" and ready
                // to receive further replies.
                break;

            default:
                // Active and closed or one of the closed states. Everything
                // possible has been delivered to the application so remove
                // the entry.
                byID.remove(id);
                break;
        }
    }

    @Override
    public void respondIfPresent(ConversationId id, Object response) {
        Conversation ch = byID.get(id);
        if (ch == null) {
            LOG.debug("No conversation for cid={} response ={}", id, response);
            return;
        }
        // Unlike respond, an ALREADY_FINISHED result is ignored quietly.
        if (ch.respond(id, response) == Result.HANDLED_AND_FINISHED) {
            byID.remove(id);
        }
    }

    @Override
    public void discard(ConversationId id, Throwable reason) {
        // Removing first means that of several concurrent discards of one id, only one reaches the
        // conversation.
        Conversation ch = byID.remove(id);
        if (ch != null) {
            ch.discard(id, reason);
        }
    }

    @Override
    public void discardAll(Throwable reason) {
        // Only the first call acts; later calls return without effect. A null reason throws before
        // any state changes.
        if (!setDiscardReason.compareAndSet(null, Objects.requireNonNull(reason))) {
            return;
        }

        for (Map.Entry<ConversationId, Conversation> e : byID.entrySet()) {
            Conversation ch = e.getValue();
            if (ch != null) {
                ch.discard(e.getKey(), reason);
            }
        }

        // Ensure that all entries are dropped to reduce risk of memory leaks
        byID.clear();
    }

    @Override
    public String toString() {
        return "ConversationSetImpl<" + conversationSetID + ">";
    }

    @Override
    public int estimatedSize() {
        return byID.size();
    }

    enum Result {
        /**
         * Cannot process the response because the conversation already finished.
         */
        ALREADY_FINISHED,

        /**
         * Processed and the conversation did not terminate. Still expecting
         * further replies.
         */
        HANDLED_AND_ACTIVE,

        /**
         * Processed and the conversation did terminate. No further responses.
         */
        HANDLED_AND_FINISHED;

    }

    /**
     * UNRESERVED means idle and RESERVED means a handler call is in progress. The finished states
     * are terminal for responses.
     */
    enum State {
        UNRESERVED(false),
        RESERVED(false),
        CLOSED(true),
        DISCARDED(true),
        EXCEPTION(true);

        private final boolean finished;

        State(boolean finished) {
            this.finished = finished;
        }

        /* Return true if the state is finished */
        boolean isFinished() {
            return finished;
        }
    }

    /**
     * State for a single conversation.
     *
     */
    final class Conversation {

        /**
         * Application callbacks.
         */
        private final ResponseHandler handler;

        @GuardedBy("this")
        private State state = State.UNRESERVED;

        @GuardedBy("this")
        private Throwable pendingDiscard;

        Conversation(ResponseHandler handler) {
            this.handler = handler;
        }

        /**
         * Set the state of the conversation to reflect that it has progressed
         * to a state from which it will not recover.
         *
         * <p>
         * Typically this is because of an exception thrown by the application
         * code.
         *
         * @param target the state to assign if the conversation is not in a
         * 'finished' state.
         */
        synchronized void setFinished(State target) {
            // A finished state is never replaced, so the first terminal state wins.
            if (!state.isFinished()) {
                state = target;
            }
        }

        /**
         * Pass a response to the handler of the conversation.
         *
         * @param id the id of the conversation
         * @param response the response to deliver
         * @return the outcome of handling the response
         */
        synchronized Result respond(ConversationId id, Object response) {

            State oldState = state;

            if (oldState.isFinished()) {
                return Result.ALREADY_FINISHED;
            }

            // respond holds this monitor, so a discard seen while RESERVED can only come
            // re-entrantly from the handler on this thread. It is deferred through pendingDiscard.
            state = State.RESERVED;
            boolean close;

            try {
                close = handler.onResponse(id, response);
            } catch (Throwable t) {
                // The state is still RESERVED, which is not finished, so it becomes EXCEPTION. The
                // entry is removed and the throwable rethrown.
                completedExceptionally(id, this, t);
                throw t;
            }

            // If conversation was discarded during the call, do not change state
            if (state.isFinished()) {
                return Result.HANDLED_AND_FINISHED;
            }

            // A close from the handler wins over a pending discard, and onDiscard is then not
            // called.
            if (close) {
                state = State.CLOSED;
                return Result.HANDLED_AND_FINISHED;
            }

            // Only the outermost call acts on a deferred discard. A nested call, where oldState is
            // RESERVED, leaves it for its caller.
            if (oldState == State.UNRESERVED && pendingDiscard != null) {
                state = State.DISCARDED;
                notifyDiscard(id, pendingDiscard);
                return Result.HANDLED_AND_FINISHED;
            }

            state = State.UNRESERVED;
            return Result.HANDLED_AND_ACTIVE;
        }

        /**
         * Discard the conversation with a specified reason.
         *
         * @param id the id of the conversation
         * @param reason the cause of the discarded conversation
         */
        synchronized void discard(ConversationId id, Throwable reason) {
            State oldState = state;

            // The handler is notified after its current call returns. A second discard during the
            // same call replaces the recorded reason.
            if (oldState == State.RESERVED) {
                // Do not modify state
                pendingDiscard = reason;
            } else {
                // A finished conversation becomes DISCARDED without a second notification.
                // onDiscard is only called when leaving UNRESERVED.
                state = State.DISCARDED;
                if (oldState == State.UNRESERVED) {
                    notifyDiscard(id, reason);
                }
            }
        }

        @Override
        public String toString() {
            return String.format("%s[state=%s handler=%s]", getClass().getSimpleName(), state, handler);
        }

        /**
         * Notify the handler that the conversation has been discarded.
         *
         * @param id the conversation id
         * @param reason the reason for the discard
         */
        private void notifyDiscard(ConversationId id, Throwable reason) {
            // This runs while holding the conversation's monitor.
            try {
                handler.onDiscard(id, reason);
            } catch (Exception e) {
                // don't let the discard exception propagate
                // since the caller is likely to be closing
                // down/tidying up. Propagating the exception would
                // make this harder to manage.
                LOG.error("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, e);
            } catch (Throwable t) {
                // Serious errors are logged and propagated
                LOG.error("CONVERSATION_APPLICATION_HANDLER_EXCEPTION", id, t);
                // Errors propagate out of discard and out of discardAll's loop.
                throw t;
            }
        }
    }
}
