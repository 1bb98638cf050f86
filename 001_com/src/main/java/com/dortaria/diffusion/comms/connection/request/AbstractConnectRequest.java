/*
 * Holds the three values every connect request shares: protocol version, connection type and
 * capabilities. They are set once in the constructor and read through final getters, so subclasses
 * such as ConnectionRequest and ReverseConnectionRequest can add their own fields but cannot
 * change how these three are reported. Those subclasses change the version by building a new
 * instance rather than altering these fields.
 */
package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Base class for requests that encapsulate connection creation.
 *
 */
@Immutable
abstract class AbstractConnectRequest implements ConnectOrReconnectRequest {

    private final ProtocolVersion protocolVersion;
    private final InternalConnectionType type;
    private final ConnectionCapabilities capabilities;


    /**
     * Constructor.
     *
     * @param protocolVersion used to connect
     * @param type of connection
     * @param capabilities of the connection
     */
    protected AbstractConnectRequest(
        ProtocolVersion protocolVersion,
        InternalConnectionType type,
        ConnectionCapabilities capabilities
        ) {
        // No null checks are made here: whatever the subclass passes, including null, is stored
        // and returned unchanged.
        this.protocolVersion = protocolVersion;
        this.type = type;
        this.capabilities = capabilities;
    }


    @Override
    public final ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }


    @Override
    public final InternalConnectionType getConnectionType() {
        return type;
    }


    @Override
    public final ConnectionCapabilities getCapabilities() {
        return capabilities;
    }
}
