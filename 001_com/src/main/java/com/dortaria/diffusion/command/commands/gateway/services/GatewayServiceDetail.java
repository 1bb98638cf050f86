/*
 * Describes one gateway service as its identifier plus a description and configuration text. All
 * three values are fixed at construction and together decide equality, hashing and the string
 * form.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the service detail.
 */
@Immutable
public final class GatewayServiceDetail
    implements Gateway.ServiceDetail {

    private final Gateway.ServiceId theServiceId;
    private final String theDescription;
    private final String theConfiguration;

    /**
     * Constructor.
     *
     * @param serviceId Service ID
     * @param description Description
     * @param configuration Configuration
     */
    public GatewayServiceDetail(
            Gateway.ServiceId serviceId,
            String description,
            String configuration) {
        // Description and configuration may be null as far as equality and hashing go, because
        // both pass through null-tolerant helpers; the service ID is used directly in equals.
        theServiceId = serviceId;
        theDescription = description;
        theConfiguration = configuration;
    }

    @Override
    public Gateway.ServiceId getId() {
        return theServiceId;
    }

    @Override
    public String getDescription() {
        return theDescription;
    }

    @Override
    public String getConfiguration() {
        return theConfiguration;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theServiceId, theDescription, theConfiguration);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only another GatewayServiceDetail can match, so other implementations of the service
        // detail interface compare unequal even when they hold the same values.
        if (!(obj instanceof GatewayServiceDetail)) {
            return false;
        }
        final GatewayServiceDetail other = (GatewayServiceDetail) obj;
        return theServiceId.equals(other.theServiceId) &&
            Objects.equals(theDescription, other.theDescription) &&
            Objects.equals(theConfiguration, other.theConfiguration);
    }

    @Override
    public String toString() {
        // Example: ServiceDetail [ServiceId [Type=t, Name=n], Description=d, Configuration=c] when
        // the ID is a GatewayServiceId.
        return "ServiceDetail [" + theServiceId +
            ", Description=" + theDescription +
            ", Configuration=" + theConfiguration +
            ']';
    }
}
