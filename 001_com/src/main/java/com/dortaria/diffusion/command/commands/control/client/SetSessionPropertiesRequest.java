package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to change properties of a session.
 */
@Immutable
public final class SetSessionPropertiesRequest {

    private final InternalSessionId theSessionId;
    /**
     * The map and list are held as passed, not copied. Equality and hashing follow their contents.
     */
    private final Map<String, String> theOverwriteProperties;
    /**
     * A list, so the removal order and repeated names both affect equality.
     */
    private final List<String> theRemoveProperties;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param overwriteProperties the properties to set
     * @param removeProperties the names of the properties to remove
     */
    public SetSessionPropertiesRequest(InternalSessionId sessionId,
        Map<String, String> overwriteProperties,
        List<String> removeProperties) {
        theSessionId = sessionId;
        theOverwriteProperties = overwriteProperties;
        theRemoveProperties = removeProperties;
    }

    /**
     * @return the session id
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the properties to set
     */
    public Map<String, String> getOverwriteProperties() {
        return theOverwriteProperties;
    }

    /**
     * @return the names of the properties to remove
     */
    public List<String> getRemoveProperties() {
        return theRemoveProperties;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping hashCode consistent with it.
        return Objects.hash(theSessionId, theOverwriteProperties, theRemoveProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SetSessionPropertiesRequest)) {
            return false;
        }
        final SetSessionPropertiesRequest other = (SetSessionPropertiesRequest) obj;
        // The session id, the properties to set and the names to remove must all match.
        // Objects.equals lets any of them be null.
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(theOverwriteProperties, other.theOverwriteProperties) &&
            Objects.equals(theRemoveProperties, other.theRemoveProperties);
    }

    @Override
    public String toString() {
        return "SetSessionPropertiesRequest [" + theSessionId + ", " + theOverwriteProperties + ", " + theRemoveProperties + ']';
    }
}
