package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * ConnectionRequest is created in order to encapsulate connection creation.
 */
@Immutable
public final class ConnectionRequest extends AbstractConnectRequest {

    private final String principal;
    private final Credentials credentials;
    /**
     * The map is kept as passed in, and this class makes no copy of it.
     */
    private final Map<String, String> proposedSessionProperties;
    /**
     * The timeout is passed through unchanged. No unit or range is checked here.
     */
    private final int reconnectionTimeout;
    /**
     * The server UUID is held as a plain string, and its format is not checked.
     */
    private final String serverUUID;

    /**
     * Connection Request.
     *
     * @param protocolVersion used to connect
     * @param type of connection
     * @param capabilities of the connection
     * @param principal to connect as
     * @param credentials to connect with
     * @param proposedSessionProperties of connection
     * @param reconnectionTimeout of connection
     * @param serverUUID of connection
     */
    public ConnectionRequest(
    ProtocolVersion protocolVersion,
    InternalConnectionType type,
    ConnectionCapabilities capabilities,
    String principal,
    Credentials credentials,
    Map<String, String> proposedSessionProperties,
    int reconnectionTimeout,
    String serverUUID) {
        // Connection type and capabilities go to the base class as given. Unlike
        // ReverseConnectionRequest, neither is fixed here.
        super(protocolVersion, type, capabilities);
        this.principal = principal;
        this.credentials = credentials;
        this.proposedSessionProperties = proposedSessionProperties;
        this.reconnectionTimeout = reconnectionTimeout;
        this.serverUUID = serverUUID;
    }


    /**
     * @return Principal used to connect
     */
    public String getPrincipal() {
        return principal;
    }


    /**
     * @return Credentials used to connect
     */
    public Credentials getCredentials() {
        return credentials;
    }


    /**
     * @return Session properties requested by the client
     */
    public Map<String, String> getProposedSessionProperties() {
        return proposedSessionProperties;
    }


    /**
     * @return Server UUID.
     */
    public String getServerUUID() {
        return serverUUID;
    }


    @Override
    public ConnectionRequest withProtocolVersion(ProtocolVersion requestedVersion) {
        // Every other field is passed on unchanged, including the same credentials and map
        // instances. Only the protocol version differs from this request.
        return new ConnectionRequest(
            requestedVersion,
            getConnectionType(),
            getCapabilities(),
            getPrincipal(),
            getCredentials(),
            getProposedSessionProperties(),
            getReconnectionTimeout(),
            getServerUUID()
            );
    }


    /**
     * @return the reconnection timeout
     */
    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }


    @Override
    public String toString() {
        // Base-class fields print first, then the fields in constructor order.
        return String.format(
            "%s(%s, %s, %s, %s, %s, %s, %s %s)",
            getClass().getSimpleName(),
            getProtocolVersion(),
            getConnectionType(),
            getCapabilities(),
            getPrincipal(),
            getCredentials(),
            getProposedSessionProperties(),
            getReconnectionTimeout(),
            getServerUUID()
        );
    }
}
