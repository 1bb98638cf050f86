package com.dortaria.diffusion.client.session.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import org.picocontainer.Startable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * The open sessions of a client. Those still open when the client container stops are closed.
 */
@ThreadSafe
public final class OutboundSessions implements Startable {

    /**
     * A concurrent set, so sessions can be added and removed from any thread.
     */
    private final Set<InternalSession> sessions = ConcurrentHashMap.newKeySet();

    /**
     * @param session a session that has been started
     */
    public void add(InternalSession session) {
        sessions.add(session);
    }

    /**
     * @param session a session that has closed
     */
    public void remove(InternalSession session) {
        sessions.remove(session);
    }

    /**
     * @return the open sessions
     */
    public List<InternalSession> getSessions() {
        // A copy, so callers can iterate while sessions are added or removed.
        return new ArrayList<>(sessions);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        // Iterates over a copy; sessions added while stopping are not closed by this loop.
        for (InternalSession session : getSessions()) {
            session.close();
        }
    }
}
