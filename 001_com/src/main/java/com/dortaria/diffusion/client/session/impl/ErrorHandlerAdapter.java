package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;

import net.jcip.annotations.Immutable;

/**
 * Passes the errors of an internal session to the error handler of the public session.
 */
@Immutable
final class ErrorHandlerAdapter implements InternalSession.InternalErrorHandler {

    private final Session session;
    /**
     * Both are final, so every error goes to the same handler and session.
     */
    private final Session.ErrorHandler handler;

    /**
     * Constructor.
     *
     * @param session the public session
     * @param handler the handler
     */
    ErrorHandlerAdapter(Session session, Session.ErrorHandler handler) {
        this.session = session;
        this.handler = handler;
    }

    @Override
    public void notifyError(Session.SessionError sessionError) {
        // Passes the public session, not the internal one, so the handler sees the session it was
        // registered on.
        handler.onError(session, sessionError);
    }
}
