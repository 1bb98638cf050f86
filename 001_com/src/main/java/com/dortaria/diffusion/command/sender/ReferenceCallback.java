package com.dortaria.diffusion.command.sender;

/**
 * Receives the outcome of a command sent through a {@link ServiceReference}.
 *
 * @param <R> the response type
 */
public interface ReferenceCallback<R> {

    /**
     * The server responded.
     *
     * @param response the response
     */
    void onResponse(R response);

    /**
     * The command failed, or the session closed before a response arrived.
     *
     * @param reason the reason
     */
    void onFailure(Throwable reason);
}
