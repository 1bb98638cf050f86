package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link GatewayControl.ClientKey}.
 */
@Immutable
public class GatewayClientKey implements GatewayControl.ClientKey {

    /**
     * Separator between type and id in string representation.
     */
    public static final char SEPARATOR = '#';

    private final String theType;
    private final String theId;

    /**
     * Constructor.
     *
     * @param type client type
     * @param id client id
     */
    public GatewayClientKey(String type, String id) {
        super();
        theType = type;
        theId = id;
    }

    @Override
    public final String getType() {
        return theType;
    }

    @Override
    public final String getId() {
        return theId;
    }

    /**
     * Get client key as a string.
     *
     * @return client key as string
     */
    public final String toStringKey() {
        // For example, type "a" and id "b" give "a#b". The type and id themselves are not escaped,
        // so a type that contains '#' would not survive fromString.
        return theType + SEPARATOR + theId;
    }

    @Override
    public int hashCode() {
        // This hashCode is consistent with equals, since both depend only on the type and id.
        return Objects.hash(theType, theId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayClientKey)) {
            return false;
        }
        final GatewayClientKey other = (GatewayClientKey) obj;
        // A null type or id throws NullPointerException here, although hashCode tolerates nulls.
        return theType.equals(other.theType) && theId.equals(other.theId);
    }

    @Override
    public String toString() {
        return "Gateway Client Key [Type=" + theType + ", Id=" + theId + ']';
    }

    /**
     * Create gateway client key from string returned by toStringKey().
     *
     * @param key string representation
     * @return client key
     */
    public static GatewayClientKey fromString(String key) {
        // The split happens at the first '#', so an id may contain '#'. For example, "a#b#c" gives
        // type "a" and id "b#c".
        final int index = key.indexOf(SEPARATOR);
        if (index == -1) {
            throw new IllegalArgumentException("key does not contain separator");
        }
        return new GatewayClientKey(key.substring(0, index), key.substring(index + 1));
    }
}
