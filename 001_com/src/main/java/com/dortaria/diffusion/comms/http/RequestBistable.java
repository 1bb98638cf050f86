package com.dortaria.diffusion.comms.http;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.ThreadSafe;

/**
 * The request state of one half of a polling HTTP channel: ready for a request to be sent, busy
 * while a request is outstanding, or closed for good.
 * <p>
 * Each transition is made atomically and reports whether this call made it, so that only one of
 * several racing threads acts on it.
 */
@ThreadSafe
final class RequestBistable {

    private enum State {
        READY, BUSY, CLOSED
    }

    private final AtomicReference<State> state = new AtomicReference<>(State.READY);

    /**
     * Move from busy to ready.
     *
     * @return true if this call moved the state from busy to ready
     */
    boolean setReady() {
        // Fails if the state was closed in the meantime, so a completing request never reopens a
        // closed half.
        return state.compareAndSet(State.BUSY, State.READY);
    }

    /**
     * Move from ready to busy.
     *
     * @return true if this call moved the state from ready to busy
     */
    boolean setBusy() {
        return state.compareAndSet(State.READY, State.BUSY);
    }

    /**
     * Close, from any state.
     *
     * @return true if this call closed it, false if it was already closed
     */
    boolean close() {
        // getAndSet rather than compareAndSet: closing succeeds from any state, and only the first
        // closer sees true.
        return state.getAndSet(State.CLOSED) != State.CLOSED;
    }

    /**
     * @return true if a request is outstanding
     */
    boolean isBusy() {
        // Only a snapshot that may change before the caller acts. Decisions should rest on the
        // result of a transition.
        return state.get() == State.BUSY;
    }

    /**
     * @return true if closed
     */
    boolean isClosed() {
        return state.get() == State.CLOSED;
    }

    @Override
    public String toString() {
        return "[" + state.get() + "]";
    }
}
