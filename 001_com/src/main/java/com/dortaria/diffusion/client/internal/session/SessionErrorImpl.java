package com.dortaria.diffusion.client.internal.session;

import com.dortaria.diffusion.client.session.Session;

import net.jcip.annotations.Immutable;

/**
 * An error reported to a session's error handler.
 */
@Immutable
public final class SessionErrorImpl implements Session.SessionError {

    /**
     * Message and cause are final and set only by the constructor, so an error never changes after
     * it is reported.
     */
    private final String message;
    private final Throwable cause;

    /**
     * Constructor.
     *
     * @param message the description
     * @param cause the cause, may be null
     */
    public SessionErrorImpl(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    @Override
    public String getMessage() {
        return message;
    }

    /**
     * @return the cause, may be null
     */
    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        // Only the message; the cause is left out of the string form.
        return message;
    }
}
