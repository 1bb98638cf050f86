package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.NoSuchSessionException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The properties of a session, or {@link #NO_SUCH_SESSION} if the session is unknown.
 */
@Immutable
public final class GetSessionPropertiesResult {

    /**
     * The result for an unknown session.
     */
    public static final GetSessionPropertiesResult NO_SUCH_SESSION = new GetSessionPropertiesResult(null);

    /**
     * Null means the session is unknown. An empty map means the session is known but has no
     * properties.
     */
    private final Map<String, String> theProperties;

    /**
     * Constructor.
     *
     * @param properties the session properties; null only for {@link #NO_SUCH_SESSION}
     */
    public GetSessionPropertiesResult(Map<String, String> properties) {
        // The caller's map is copied and then wrapped as unmodifiable. Later changes to the
        // caller's map do not show here, and getProperties callers cannot change this one.
        theProperties = properties == null ? null : Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /**
     * @return the session properties, or null for {@link #NO_SUCH_SESSION}
     */
    public Map<String, String> getProperties() {
        return theProperties;
    }

    /**
     * Return the properties, failing if the session is unknown.
     *
     * @return the session properties
     * @throws NoSuchSessionException if the session is unknown
     */
    public Map<String, String> getPropertiesChecked() {
        // Only the unknown-session case throws. An empty map is returned normally.
        if (theProperties == null) {
            throw new NoSuchSessionException(ErrorReason.NO_SUCH_SESSION.getDescription());
        }
        return theProperties;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(theProperties);
    }

    @Override
    public boolean equals(Object obj) {
        // Any two results holding null are equal, so a result built with null equals
        // NO_SUCH_SESSION even when it is a different object.
        return obj instanceof GetSessionPropertiesResult &&
            Objects.equals(theProperties, ((GetSessionPropertiesResult) obj).theProperties);
    }

    @Override
    public String toString() {
        return theProperties == null ? "NO_SUCH_SESSION" : "SessionProperties " + theProperties;
    }
}
