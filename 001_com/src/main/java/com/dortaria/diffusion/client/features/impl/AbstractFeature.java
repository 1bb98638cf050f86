package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * Base of the feature implementations: holds the public and internal sessions.
 */
public abstract class AbstractFeature implements Feature {

    /**
     * Both sessions are fixed at construction; subclasses reach the internal one only through
     * internalSession().
     */
    private final Session session;
    private final InternalSession internalSession;

    /**
     * Constructor.
     *
     * @param session the public session
     * @param internalSession the internal session
     */
    protected AbstractFeature(Session session, InternalSession internalSession) {
        this.session = session;
        this.internalSession = internalSession;
    }

    /**
     * @return the public session
     */
    public final Session getSession() {
        return session;
    }

    /**
     * @return the internal session
     */
    protected final InternalSession internalSession() {
        return internalSession;
    }

    /**
     * @return the protocol version of the session
     */
    protected final ProtocolVersion getProtocolVersion() {
        // Read from the internal session on each call rather than held in a field of this class.
        return internalSession.getProtocolVersion();
    }
}
