package com.dortaria.diffusion.comms.connection.request;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;

import net.jcip.annotations.Immutable;

/**
 * A request to resume a session over a new connection.
 */
@Immutable
public final class ReconnectionRequest extends AbstractConnectRequest {

    private final SessionToken token;
    /**
     * If the server needs a client message older than this, the client cannot supply it.
     */
    private final int availableClientSequence;
    private final int lastServerSequence;

    /**
     * Constructor.
     *
     * @param protocolVersion the protocol version
     * @param type the connection type
     * @param capabilities the client capabilities
     * @param token the session token from the connection response
     * @param availableClientSequence the oldest client message sequence the client can resend
     * @param lastServerSequence the count of messages received from the server
     */
    public ReconnectionRequest(
        ProtocolVersion protocolVersion,
        InternalConnectionType type,
        ConnectionCapabilities capabilities,
        SessionToken token,
        int availableClientSequence,
        int lastServerSequence) {
        // The version, type and capabilities are held by the superclass and read back through its
        // getters.
        super(protocolVersion, type, capabilities);
        this.token = token;
        this.availableClientSequence = availableClientSequence;
        this.lastServerSequence = lastServerSequence;
    }

    /**
     * @return the session token
     */
    public SessionToken getToken() {
        return token;
    }

    /**
     * @return the oldest client message sequence the client can resend
     */
    public int availableClientSequence() {
        return availableClientSequence;
    }

    /**
     * @return the count of messages received from the server
     */
    public int lastServerSequence() {
        return lastServerSequence;
    }

    @Override
    public ReconnectionRequest withProtocolVersion(ProtocolVersion requestedVersion) {
        // Every field except the version is copied. Retrying with another version therefore
        // resumes the same session from the same sequences.
        return new ReconnectionRequest(
            requestedVersion,
            getConnectionType(),
            getCapabilities(),
            token,
            availableClientSequence,
            lastServerSequence);
    }

    @Override
    public String toString() {
        return "ReconnectionRequest[" + getProtocolVersion() + ", " + getConnectionType() + ", " + token +
            ", " + availableClientSequence + ", " + lastServerSequence + "]";
    }
}
