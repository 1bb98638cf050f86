package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import net.jcip.annotations.Immutable;

/**
 * Request to create a connection in response to a GET request from the Server.
 */
@Immutable
public final class ReverseConnectionSessionRequest {

    /**
     * This is not a connect request, so it has no type, capabilities or withProtocolVersion. It
     * pairs the request identity with the channel to the remote server.
     */
    private final String theRemoteServerName;
    private final String theRequestId;
    private final NetworkChannel theNetworkChannel;
    /**
     * A different version needs a new instance, because there is no copy-with method.
     */
    private final ProtocolVersion theProtocolVersion;

    /**
     * Construct {@link ReverseConnectionSessionRequest}.
     *
     * @param remoteServerName of the remote server
     * @param requestId in response to the Control API GET message
     * @param networkChannel representing the remote server
     * @param protocolVersion requested by the Server
     */
    public ReverseConnectionSessionRequest(
        String remoteServerName,
        String requestId,
        NetworkChannel networkChannel,
        ProtocolVersion protocolVersion
        ) {
        this.theRemoteServerName = remoteServerName;
        this.theRequestId = requestId;
        this.theNetworkChannel = networkChannel;
        this.theProtocolVersion = protocolVersion;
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
     * @return the {@link NetworkChannel} to the remote server
     */
    public NetworkChannel getNetworkChannel() {
        return theNetworkChannel;
    }


    /**
     * @return the requested version of the protocol
     */
    public ProtocolVersion getProtocolVersion() {
        return theProtocolVersion;
    }
}
