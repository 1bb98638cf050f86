package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * Request to create a connection in response to a GET request from the Server.
 */
@Immutable
public final class ReverseConnectionRequest extends AbstractConnectRequest {

    /**
     * These identify the forwarded Control API request that this connection answers. They are
     * stored as given, with no checks.
     */
    private final String theRemoteServerName;
    private final String theRequestId;
    private final String theServerUUID;

    /**
     * Construct {@link ReverseConnectionRequest}.
     *
     * @param remoteServerName of the remote server
     * @param requestId in response to the Control API GET message
     * @param serverUUID of the Server
     * @param protocolVersion requested by the Server
     */
    public ReverseConnectionRequest(
        String remoteServerName,
        String requestId,
        String serverUUID,
        ProtocolVersion protocolVersion
        ) {
        // Every reverse request has the same connection type and no capabilities. Only the
        // protocol version varies in the base-class fields.
        super(protocolVersion, InternalConnectionType.WEBSOCKET_REVERSE_SERVER, ConnectionCapabilities.NO_CAPABILITIES);
        this.theRemoteServerName = remoteServerName;
        this.theRequestId = requestId;
        this.theServerUUID = serverUUID;
    }


    /**
     * @return the name of the remote server as provided by the Diffusion Server
     */
    public String getRemoteServerName() {
        return theRemoteServerName;
    }


    /**
     * @return the request Id of the forwarded Control API request
     */
    public String getRequestId() {
        return theRequestId;
    }


    /**
     * @return the UUID of the Diffusion Server providing this request
     */
    public String getServerUUID() {
        return theServerUUID;
    }


    @Override
    public ReverseConnectionRequest withProtocolVersion(ProtocolVersion requestedVersion) {
        // Only the version is copied over. Type and capabilities come back from the constructor,
        // not from this instance.
        return new ReverseConnectionRequest(
            getRemoteServerName(),
            getRequestId(),
            getServerUUID(),
            requestedVersion
            );
    }


    @Override
    public String toString() {
        return String.format(
            "%s(%s, %s, %s, %s, %s, %s)",
            getClass().getSimpleName(),
            getProtocolVersion(),
            getConnectionType(),
            getCapabilities(),
            getRemoteServerName(),
            getRequestId(),
            getServerUUID()
            );
    }
}
