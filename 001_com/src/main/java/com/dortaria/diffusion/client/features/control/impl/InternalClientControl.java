package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Internal extension of {@link ClientControl} that fetches the properties of many sessions.
 */
public interface InternalClientControl extends ClientControl {

    /**
     * @return a new request that fetches all properties of all sessions
     */
    SessionFetchRequest sessionFetchRequest();

    /**
     * A session fetch request, built fluently; each method returns a new request.
     */
    interface SessionFetchRequest {

        /**
         * @param filter the session filter the sessions must match
         * @return a new request
         */
        SessionFetchRequest filter(String filter);

        /**
         * @param properties the properties to fetch
         * @return a new request
         */
        SessionFetchRequest properties(Set<String> properties);

        /**
         * Sends the request.
         *
         * @return a future that completes with the result
         */
        CompletableFuture<SessionFetchQueryResult> fetch();
    }
}
