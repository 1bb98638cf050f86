/*
 * Carries a client's configuration schema and configuration strings, together with the request
 * type they answer. It implements both GatewayResponse and GatewayControl.ClientConfiguration, so
 * one object can pass through the gateway response path and also be handed directly to code that
 * needs the configuration. Equality and hashing cover all three fields, while toString shows only
 * the two strings.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Response containing the configuration schema and configuration for a client.
 */
@Immutable
public final class GetConfigurationResponse
        implements GatewayResponse, GatewayControl.ClientConfiguration {
    /**
     * The type of the response.
     */
    private final GatewayRequestType theRequestType;

    /**
     * Schema describing the configuration.
     */
    private final String theSchema;
    /**
     * The configuration.
     */
    private final String theConfiguration;

    /**
     * Constructor.
     *
     * @param requestType the type of the request.
     * @param schema the schema describing the configuration.
     * @param configuration the configuration string.
     */
    public GetConfigurationResponse(
            GatewayRequestType requestType,
            String schema,
            String configuration) {
        // The request type comes from the caller rather than being fixed, so an override of
        // GetConfigurationResponseSubSerialiser.createResponse can tag responses with a different
        // type.
        theRequestType = requestType;
        theSchema = schema;
        theConfiguration = configuration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSchema() {
        return theSchema;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getConfiguration() {
        return theConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal responses hash alike.
        return Objects.hash(theRequestType, theSchema, theConfiguration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetConfigurationResponse)) {
            return false;
        }
        final GetConfigurationResponse other = (GetConfigurationResponse) obj;
        // The request type is compared by identity and the strings by content.
        return theRequestType == other.theRequestType
                && theSchema.equals(other.theSchema)
                && theConfiguration.equals(other.theConfiguration);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Gives output such as ClientConfiguration [Schema=s, Configuration=c]; the request type
        // is left out.
        final StringBuilder result = new StringBuilder();
        result.append("ClientConfiguration [Schema=")
                .append(theSchema)
                .append(", Configuration=")
                .append(theConfiguration)
                .append("]");
        return result.toString();
    }
}
