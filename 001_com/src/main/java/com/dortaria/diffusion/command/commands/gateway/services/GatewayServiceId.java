/*
 * Identifies a gateway service by a type and a name, both fixed at construction, with equality and
 * hashing taken over that pair.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the service ID.
 */
@Immutable
public final class GatewayServiceId
    implements Gateway.ServiceId {

    private final String theType;
    private final String theName;

    /**
     * Constructor.
     *
     * @param type The service type
     * @param name The service name
     */
    public GatewayServiceId(
            String type,
            String name) {
        theType = type;
        theName = name;
    }

    @Override
    public String getType() {
        return theType;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal IDs share a hash code.
        return Objects.hash(theType, theName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayServiceId)) {
            return false;
        }
        final GatewayServiceId other = (GatewayServiceId) obj;
        // Both parts must match; the type and the name are compared with their own equals, so each
        // is expected to be non-null here.
        return theType.equals(other.theType) &&
            theName.equals(other.theName);
    }

    @Override
    public String toString() {
        return "ServiceId [Type=" + theType + ", Name=" + theName + ']';
    }
}
