package com.dortaria.diffusion.command.sender;

import java.util.concurrent.CompletableFuture;

/**
 * Sends commands of one service to the server.
 *
 * @param <C> the command type
 * @param <R> the response type
 */
public interface ServiceReference<C, R> {

    /**
     * Send a command.
     *
     * @param command the command
     * @return the future response
     */
    CompletableFuture<R> sendCommand(C command);

    /**
     * Send a command.
     *
     * @param command the command
     * @param callback receives the response or the failure
     */
    void sendCommand(C command, ReferenceCallback<R> callback);
}
