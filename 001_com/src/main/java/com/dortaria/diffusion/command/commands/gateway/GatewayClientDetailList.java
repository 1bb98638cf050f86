/*
 * Wraps a list of gateway client details so they can be passed around as one value. Equality and
 * hashing are based on the list.
 */
package com.dortaria.diffusion.command.commands.gateway;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A container for a list of {@link GatewayClientDetail}.
 *
 */
@Immutable
public final class GatewayClientDetailList {

    /**
     * The list of client details.
     */
    private final List<GatewayClientDetail> gatewayClientDetails;

    public GatewayClientDetailList(List<GatewayClientDetail> gatewayClientDetails) {
        // Stores the caller's list reference as it is, without copying. The caller must not change
        // the list afterwards, or the change will show through this object.
        this.gatewayClientDetails = gatewayClientDetails;
    }

    /**
     * Get all the matching client details.
     */
    public List<GatewayClientDetail> getGatewayClientDetails() {
        return gatewayClientDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayClientDetailList)) {
            return false;
        }
        GatewayClientDetailList that = (GatewayClientDetailList) o;
        // List equality depends on order, so two wrappers holding the same details in a different
        // order are not equal.
        return Objects.equals(gatewayClientDetails, that.gatewayClientDetails);
    }

    @Override
    public int hashCode() {
        return Objects.hash(gatewayClientDetails);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [GatewayClientDetails=" + gatewayClientDetails + "]";
    }
}
