/*
 * Represents a configuration request that carries no data, so a single shared instance stands for
 * every such request.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequest;
import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;

import net.jcip.annotations.Immutable;

/**
 * Request to retrieve the configuration schema and configuration.
 */
@Immutable
public final class GetConfigurationRequest implements GatewayRequest {
    /**
     * The singleton instance of the request.
     */
    public static final GetConfigurationRequest GET_CONFIGURATION_REQUEST = new GetConfigurationRequest();

    /**
     * Constructor.
     */
    private GetConfigurationRequest() {
        // Nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GatewayRequestType getType() {
        return GatewayRequestType.GET_CONFIGURATION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // A fixed hash taken from the request type keeps hashCode consistent with equals, which
        // treats every instance of this class as equal.
        return GatewayRequestType.GET_CONFIGURATION.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        // With no fields to compare, the class alone decides equality.
        return obj instanceof GetConfigurationRequest;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
