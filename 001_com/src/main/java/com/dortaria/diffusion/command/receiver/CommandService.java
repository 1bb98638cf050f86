package com.dortaria.diffusion.command.receiver;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.ErrorReasonException;

import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

/**
 * Root service for receiving Diffusion commands.
 *
 */
public interface CommandService<C, R, S> {

    /**
     * Receives the given request from the specified client.
     *
     * @param session the client session identifier
     */
    void onRequest(S session, C command, ServiceCallback<R> response);

    /**
     * Handles the response or error from the service for a command.
     *
     * @param <R> the reply type
     */
    interface ServiceCallback<R> {

        /**
         * The service has processed the request successfully.
         *
         * @param response the response that will be set to the client.
         */
        void respond(R response);

        /**
         * The service was unable to process the request successfully.
         *
         * @param errorReason the reason for the failure
         * @param message the message describing the reason for failure
         */
        void fail(ErrorReason errorReason, String message);

        /**
         * Binds the given future such that when it completes the return
         * result will be returned via {@link #respond(Object)} or an
         * exception will be passed to {@link #fail(ErrorReason, String)}.
         *
         * @param future the future to bind
         * @return a stage that completes with the same value or exception
         *         as the given future
         */
        default CompletionStage<R> bind(CompletionStage<R> future) {
            // Returns the stage whenComplete creates rather than the input, so failures thrown by
            // respond or fail also surface there.
            return future
                    .whenComplete((r, e) -> {
                        if (e != null) {
                            // Failures from dependent stages arrive wrapped in
                            // CompletionException; unwrapping maps the real cause to an error
                            // reason and message. A CompletionException with no cause would leave
                            // unwrapped null.
                            Throwable unwrapped = e instanceof CompletionException ? e.getCause() : e;
                            fail(
                                    ErrorReasonException.serviceExceptionToErrorReason(unwrapped),
                                    unwrapped.getMessage()
                            );
                        } else {
                            // A null result is passed straight to respond.
                            respond(r);
                        }
                    });
        }
    }
}
