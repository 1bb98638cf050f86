package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;

import net.jcip.annotations.Immutable;

/**
 * What was agreed for a connection: its type, the client capabilities, the protocol version and
 * the largest message the peer accepts.
 */
@Immutable
public final class ConnectionInfo {

    /**
     * equals and hashCode are not overridden, so two instances holding the same values are not
     * equal.
     */
    private final InternalConnectionType connectionType;
    private final ConnectionCapabilities capabilities;
    private final ProtocolVersion protocolVersion;
    private final int maximumMessageSize;

    /**
     * Constructor.
     *
     * @param connectionType the connection type
     * @param capabilities the client capabilities
     * @param protocolVersion the protocol version in use
     * @param maximumMessageSize the largest message the peer accepts
     */
    public ConnectionInfo(
        InternalConnectionType connectionType,
        ConnectionCapabilities capabilities,
        ProtocolVersion protocolVersion,
        int maximumMessageSize) {
        // Values are stored as given with no checks; a zero or negative maximumMessageSize is kept
        // as it is.
        this.connectionType = connectionType;
        this.capabilities = capabilities;
        this.protocolVersion = protocolVersion;
        this.maximumMessageSize = maximumMessageSize;
    }

    /**
     * @return the connection type
     */
    public InternalConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * @return the client capabilities
     */
    public ConnectionCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * @return the protocol version
     */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * @return the largest message the peer accepts
     */
    public int getMaximumMessageSize() {
        return maximumMessageSize;
    }

    @Override
    public String toString() {
        // The maximum message size is not part of this text.
        return "ConnectionInfo[" + connectionType + ", " + capabilities + ", " + protocolVersion + "]";
    }
}
