/*
 * Value naming a session and the set of property names to fetch from it. Both fields are stored as
 * given, and equality, hashing and the string form are built from both.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request for properties of a session.
 */
@Immutable
public final class GetSessionPropertiesRequest {

    private final InternalSessionId theSessionId;
    private final Set<String> theRequiredProperties;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param requiredProperties the names of the properties required
     */
    public GetSessionPropertiesRequest(InternalSessionId sessionId, Set<String> requiredProperties) {
        theSessionId = sessionId;
        // The set is kept by reference, not copied, so a caller that later changes it also changes
        // this request and its hash code.
        theRequiredProperties = requiredProperties;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the names of the properties required
     */
    public Set<String> getRequiredProperties() {
        return theRequiredProperties;
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the id and the set; with both null it gives 31 * (31 + 0) + 0 =
        // 961.
        return Objects.hash(theSessionId, theRequiredProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof GetSessionPropertiesRequest)) {
            return false;
        }
        final GetSessionPropertiesRequest other = (GetSessionPropertiesRequest) obj;
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(theRequiredProperties, other.theRequiredProperties);
    }

    @Override
    public String toString() {
        return "GetSessionPropertiesRequest [" + theSessionId + ", " + theRequiredProperties + ']';
    }
}
