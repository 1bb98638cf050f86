/*
 * Holds the fixed inputs that a reconnection reuses: the server list, the handshake event
 * listener, the connection type and the capabilities. OutboundConnectionImpl.reconnect reads all
 * four to build the ReconnectionRequest and call the cascade driver. A null holder there makes
 * reconnect throw UnsupportedOperationException.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.api.internal.connection.ServerDetails;

import java.util.List;

/**
 * Reconnection parameter holder.
 */
final class ReconnectionParameters {
    /**
     * The list is stored as passed, not copied, so later changes the caller makes to it are seen
     * by reconnection.
     */
    private final List<ServerDetails> serverDetails;
    private final ConnectionHandshakeEventListener eventListener;
    /**
     * Sent in every ReconnectionRequest together with capabilities, rather than being taken from
     * the previous response.
     */
    private final InternalConnectionType connectionType;
    private final ConnectionCapabilities capabilities;

    /**
     * Constructor.
     * @param serverDetails the server details
     * @param eventListener connection handshake event listener
     * @param connectionType the connection type
     * @param capabilities the connection capabilities
     */
    ReconnectionParameters(
        List<ServerDetails> serverDetails,
        ConnectionHandshakeEventListener eventListener,
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities
        ) {
        this.serverDetails = serverDetails;
        this.eventListener = eventListener;
        this.connectionType = connectionType;
        this.capabilities = capabilities;

    }

    List<ServerDetails> getServerDetails() {
        return serverDetails;
    }

    ConnectionHandshakeEventListener getEventListener() {
        return eventListener;
    }

    InternalConnectionType getConnectionType() {
        return connectionType;
    }

    ConnectionCapabilities getCapabilities() {
        return capabilities;
    }
}
