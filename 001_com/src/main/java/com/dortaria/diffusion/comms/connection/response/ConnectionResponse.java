package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.clients.token.SessionToken;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import net.jcip.annotations.Immutable;

/**
 * The server's answer to a connection or reconnection request.
 * <p>
 * Responses that open or resume a session carry the session id, the session token used to
 * reconnect, the server's system ping period and the sequence of the last client message the
 * server received. Other responses carry only the code and the protocol version. The byte form is
 * written and read by {@link ConnectionResponseDeserialiser}.
 */
@Immutable
public final class ConnectionResponse {

    private final ResponseCode code;
    private final ProtocolVersion protocolVersion;
    /**
     * Null exactly when the response carries no session. The deserialiser writes the token, ping
     * period and recovery sequence only when this is set.
     */
    private final InternalSessionId sessionId;
    private final SessionToken sessionToken;
    private final long pingPeriod;
    private final int recoverySequence;

    /**
     * Constructor for a response that opens or resumes a session.
     *
     * @param code the response code
     * @param protocolVersion the protocol version the server will use
     * @param sessionId the session id
     * @param sessionToken the token to reconnect with
     * @param pingPeriod the system ping period in milliseconds
     * @param recoverySequence the sequence of the next client message the server expects
     */
    public ConnectionResponse(
        ResponseCode code,
        ProtocolVersion protocolVersion,
        InternalSessionId sessionId,
        SessionToken sessionToken,
        long pingPeriod,
        int recoverySequence) {
        this.code = code;
        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
        this.sessionToken = sessionToken;
        this.pingPeriod = pingPeriod;
        this.recoverySequence = recoverySequence;
    }

    /**
     * Constructor for a response without a session, such as a refusal or a downgrade.
     *
     * @param code the response code
     * @param protocolVersion the protocol version the server offers
     */
    public ConnectionResponse(ResponseCode code, ProtocolVersion protocolVersion) {
        // A response without a session has a null id and token and zeros for the ping period and
        // sequence. No session fields are written for it, so these zeros are never sent.
        this(code, protocolVersion, null, null, 0L, 0);
    }

    /**
     * @return the response code
     */
    public ResponseCode getCode() {
        return code;
    }

    /**
     * @return the protocol version
     */
    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * @return the session id, or null if the response has no session
     */
    public InternalSessionId getSessionId() {
        return sessionId;
    }

    /**
     * @return the session token, or null if the response has no session
     */
    public SessionToken getSessionToken() {
        return sessionToken;
    }

    /**
     * @return the system ping period in milliseconds
     */
    public long getPingPeriod() {
        return pingPeriod;
    }

    /**
     * @return the sequence of the next client message the server expects
     */
    public int getRecoverySequence() {
        return recoverySequence;
    }

    @Override
    public String toString() {
        // The session token is left out of the text form.
        return "ConnectionResponse[" + code + ", " + protocolVersion + ", " + sessionId + ", " +
            pingPeriod + ", " + recoverySequence + "]";
    }
}
