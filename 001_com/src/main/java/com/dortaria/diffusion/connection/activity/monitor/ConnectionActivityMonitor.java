package com.dortaria.diffusion.connection.activity.monitor;

/**
 * Watches one connection for activity from the server.
 */
public interface ConnectionActivityMonitor {

    /**
     * Record activity from the server.
     */
    void onActivity();

    /**
     * Stop watching the connection.
     */
    void stop();
}
