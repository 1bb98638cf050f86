package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A {@link GatewayRequest} addressed to a particular gateway client session.
 */
@Immutable
public final class GatewayClientRequest {

    private final InternalSessionId theSessionId;
    private final GatewayRequest theRequest;

    /**
     * Constructor.
     *
     * @param sessionId the gateway client session
     * @param request the request to pass to it
     */
    public GatewayClientRequest(InternalSessionId sessionId, GatewayRequest request) {
        // Neither argument is checked at construction.
        theSessionId = sessionId;
        theRequest = request;
    }

    /**
     * Get the gateway client session.
     *
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * Get the request.
     *
     * @return the request
     */
    public GatewayRequest getRequest() {
        return theRequest;
    }

    @Override
    public int hashCode() {
        // The hash covers both fields, matching equals.
        return Objects.hash(theSessionId, theRequest);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GatewayClientRequest)) {
            return false;
        }
        final GatewayClientRequest other = (GatewayClientRequest) obj;
        // Both the target session and the request must match. The same request addressed to
        // another session is a different value.
        return theSessionId.equals(other.theSessionId) && theRequest.equals(other.theRequest);
    }

    @Override
    public String toString() {
        return "GatewayClientRequest [" + theSessionId + ", " + theRequest + ']';
    }
}
