/*
 * Value object that holds a gateway client's key, configuration schema and configuration document.
 * It has value-based equality and a test for whether any configuration is present.
 */
package com.dortaria.diffusion.command.commands.gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Gateway client.
 *
 */
@Immutable
public final class GatewayClient {

    private final GatewayClientKey theKey;
    private final String theSchema;
    private final String theConfiguration;

    public GatewayClient(GatewayClientKey key, String schema, String configuration) {
        theKey = key;
        theSchema = schema;
        theConfiguration = configuration;
    }

    /**
     * Returns the client key.
     *
     */
    public GatewayClientKey getKey() {
        return theKey;
    }

    /**
     * Returns the configuration schema for this request gateway client.
     *
     */
    public String getSchema() {
        return theSchema;
    }

    /**
     * Returns the configuration document for this request gateway client.
     *
     */
    public String getConfiguration() {
        return theConfiguration;
    }

    public boolean isConfigured() {
        // Returns false only when both strings are empty. For example, schema "" with
        // configuration "x" counts as configured. Both must be non-null, since isEmpty is called
        // on each.
        return !(theSchema.isEmpty() && theConfiguration.isEmpty());
    }

    @Override
    public int hashCode() {
        return Objects.hash(theKey, theSchema, theConfiguration);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayClient)) {
            return false;
        }

        final GatewayClient other = (GatewayClient) obj;
        // Calls equals on the key, schema and configuration directly, so all three must be
        // non-null, unlike hashCode, which accepts nulls through Objects.hash.
        return theKey.equals(other.theKey)
            && theSchema.equals(other.theSchema)
            && theConfiguration.equals(other.theConfiguration);
    }

    @Override
    public String toString() {
        // Shows only the key's type and id, leaving out schema and configuration.
        return "GatewayClient ["
            + "Type=" + theKey.getType()
            + ", Id=" + theKey.getId()
            + ']';
    }
}
