/*
 * Value object that pairs a gateway client key with that client's connected client details. The
 * details may be null. Equality, hashing and the string form all tolerate the null.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of a {@link GatewayControl.ClientDetail}.
 *
 */
@Immutable
public final class GatewayClientDetail implements GatewayControl.ClientDetail {

    /**
     * Unique identifier for the client.
     */
    private final GatewayClientKey key;

    /**
     * The connected client details for this client, may be {@code null}.
     */
    private final GatewayConnectedClientDetails connectedClientDetails;

    /**
     * Create a {@link com.dortaria.diffusion.gateway.control.GatewayControl.ClientDetail}.
     *
     * @param connectedClientDetails may be {@code null}
     */
    public GatewayClientDetail(GatewayClientKey key, GatewayConnectedClientDetails connectedClientDetails) {
        this.key = key;
        this.connectedClientDetails = connectedClientDetails;
    }

    @Override
    public GatewayClientKey getKey() {
        return key;
    }

    @Override
    public GatewayConnectedClientDetails getConnectedClientDetails() {
        return connectedClientDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayClientDetail)) {
            return false;
        }
        GatewayClientDetail that = (GatewayClientDetail) o;
        // Objects.equals lets two instances with null connected details compare equal when their
        // keys match. Without it, a null field would throw here.
        return Objects.equals(key, that.key) &&
            Objects.equals(connectedClientDetails, that.connectedClientDetails);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal instances always hash alike, including when
        // the details are null.
        return Objects.hash(key, connectedClientDetails);
    }

    @Override
    public String toString() {
        return "GatewayClientDetail[" +
            "clientKey=" + key +
            ", connectedClientDetails=" + connectedClientDetails +
            ']';
    }
}
