package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.sender.ServiceReference;

import net.jcip.annotations.Immutable;

/**
 * What every session fetch request of a session shares: the fetch service and the largest
 * result the session can receive.
 */
@Immutable
final class SessionFetchContext {

    /**
     * One context is shared by every request derived from it, so all of them send through this one
     * service reference.
     */
    private final ServiceReference<SessionFetchQuery, SessionFetchQueryResult> theService;
    /**
     * This is stored as given, with no range check, so zero or a negative size reaches
     * getMaximumResultSize unchanged.
     */
    private final int theMaximumResultSize;

    /**
     * Constructor.
     *
     * @param service the session fetch service
     * @param maximumResultSize the maximum message size of the session
     */
    SessionFetchContext(
        ServiceReference<SessionFetchQuery, SessionFetchQueryResult> service,
        int maximumResultSize) {
        theService = service;
        theMaximumResultSize = maximumResultSize;
    }

    /**
     * @return the session fetch service
     */
    ServiceReference<SessionFetchQuery, SessionFetchQueryResult> getService() {
        return theService;
    }

    /**
     * @return the maximum result size in bytes
     */
    int getMaximumResultSize() {
        return theMaximumResultSize;
    }
}
