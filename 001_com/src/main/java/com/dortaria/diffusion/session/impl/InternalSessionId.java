package com.dortaria.diffusion.session.impl;

import com.dortaria.diffusion.client.session.SessionId;

/**
 * A session id with access to its two parts: the server instance and the
 * session's value within that server.
 */
public interface InternalSessionId extends SessionId {

    /**
     * Returns the server instance identifier.
     *
     * @return the server instance identifier
     */
    long getServerInstance();

    /**
     * Returns the identifier of the session within its server instance.
     *
     * @return the local session identifier
     */
    long getValue();
}
