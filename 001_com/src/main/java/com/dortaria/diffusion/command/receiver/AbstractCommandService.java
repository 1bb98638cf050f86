package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.command.ErrorReasonException;

/**
 * A command service whose request handling may throw: an exception fails the request with the
 * matching error reason.
 *
 * @param <C> the command type
 * @param <R> the response type
 * @param <S> the session type
 */
public abstract class AbstractCommandService<C, R, S> implements CommandService<C, R, S> {

    /**
     * Final, so every subclass request goes through this catch.
     */
    @Override
    public final void onRequest(S session, C command, ServiceCallback<R> callback) {
        try {
            safeOnRequest(session, command, callback);
        }
        catch (Exception e) {
            // Any Exception from safeOnRequest fails the request with a reason mapped from the
            // exception, plus its message. Errors are not caught.
            callback.fail(ErrorReasonException.serviceExceptionToErrorReason(e), e.getMessage());
        }
    }

    /**
     * Handle a request.
     *
     * @param session the session
     * @param command the command
     * @param callback receives the response
     * @throws Exception to fail the request
     */
    protected abstract void safeOnRequest(S session, C command, ServiceCallback<R> callback) throws Exception;
}
