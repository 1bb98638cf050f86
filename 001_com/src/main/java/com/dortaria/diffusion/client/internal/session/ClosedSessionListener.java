package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;

/**
 * A session listener that is told once, when the session closes.
 */
public abstract class ClosedSessionListener implements InternalSession.InternalSessionListener {

    @Override
    public final void onSessionEvent(InternalSession session, Session.State oldState, Session.State newState) {
        // Fires only on the move into a closed state, so a move between closed states cannot call
        // onClosed twice.
        if (newState.isClosed() && !oldState.isClosed()) {
            onClosed();
        }
    }

    /**
     * The session has closed.
     */
    public abstract void onClosed();
}
