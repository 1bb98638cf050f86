package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

/**
 * A request sent by the handshake to open or resume a connection.
 */
public interface ConnectOrReconnectRequest {

    /**
     * @return the requested protocol version
     */
    ProtocolVersion getProtocolVersion();

    /**
     * @return the connection type
     */
    InternalConnectionType getConnectionType();

    /**
     * @return the client capabilities
     */
    ConnectionCapabilities getCapabilities();

    /**
     * @param requestedVersion the protocol version to ask for instead
     * @return a copy of this request with the given protocol version
     */
    ConnectOrReconnectRequest withProtocolVersion(ProtocolVersion requestedVersion);
}
