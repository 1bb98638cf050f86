package com.dortaria.diffusion.connection.activity.monitor;

import com.dortaria.diffusion.comms.connection.OutboundConnection;

/**
 * Creates {@link ConnectionActivityMonitor}s.
 */
public interface ConnectionActivityMonitorFactory {

    /**
     * @param connection the connection to watch
     * @return a monitor that closes the connection if the server falls silent
     */
    ConnectionActivityMonitor create(OutboundConnection connection);
}
