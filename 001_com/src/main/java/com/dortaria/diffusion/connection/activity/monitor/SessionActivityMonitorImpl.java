/*
 * Keeps at most one per-connection activity monitor for a session and swaps it as connections come
 * and go. A new connection stops the previous monitor before the factory creates the next one. A
 * close stops the current monitor and drops it. System pings go to whichever monitor is current.
 * All three callbacks lock on this instance, so they never interleave.
 */
package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * A {@link SessionActivityMonitor} that keeps a {@link ConnectionActivityMonitor} for the
 * session's current connection.
 */
@ThreadSafe
public final class SessionActivityMonitorImpl implements SessionActivityMonitor {

    private final ConnectionActivityMonitorFactory factory;

    @GuardedBy("this")
    private ConnectionActivityMonitor current;

    /**
     * Constructor.
     *
     * @param factory creates the monitor of each connection
     */
    public SessionActivityMonitorImpl(ConnectionActivityMonitorFactory factory) {
        this.factory = factory;
    }

    @Override
    public synchronized void onNewConnection(OutboundConnection connection) {
        if (current != null) {
            current.stop();
        }
        current = factory.create(connection);
    }

    @Override
    public synchronized void onConnectionClosed() {
        if (current != null) {
            current.stop();
            current = null;
        }
    }

    @Override
    public synchronized void onSystemPing() {
        // A ping that arrives while no connection is open is dropped.
        if (current != null) {
            current.onActivity();
        }
    }
}
