package com.dortaria.diffusion.v4;

import com.dortaria.diffusion.client.session.SessionException;

/**
 * The session lost messages when it reconnected; its open conversations are discarded with this
 * exception.
 */
public final class SessionDisconnectedException extends SessionException {

    /**
     * Keep this value unchanged while the serialized form of the exception stays compatible.
     */
    private static final long serialVersionUID = 8425337436154380519L;

    /**
     * Constructor.
     */
    public SessionDisconnectedException() {
        super("Session disconnected with message loss");
    }
}
