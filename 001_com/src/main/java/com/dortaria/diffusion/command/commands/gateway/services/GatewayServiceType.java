/*
 * Describes a kind of gateway service: its name, its description, its configuration schema and
 * whether its configuration is shared. The values are fixed at construction and together drive
 * equality, hashing and the string form.
 */
package com.dortaria.diffusion.command.commands.gateway.services;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of the service type.
 */
@Immutable
public final class GatewayServiceType
    implements Gateway.ServiceType {

    private final String theName;
    private final String theDescription;
    private final String theSchema;
    /**
     * True when this type is a shared configuration, as passed to the constructor; it also
     * controls an extra entry in toString.
     */
    private final boolean thisIsSharedConfig;

    /**
     * Constructor.
     *
     * @param name Name
     * @param description Description
     * @param schema Configuration schema
     * @param sharedConfig true if this type is a shared configuration
     */
    public GatewayServiceType(
            String name,
            String description,
            String schema,
            boolean sharedConfig) {
        theName = name;
        theDescription = description;
        theSchema = schema;
        thisIsSharedConfig = sharedConfig;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getDescription() {
        return theDescription;
    }

    @Override
    public String getSchema() {
        return theSchema;
    }

    @Override
    public boolean isSharedConfig() {
        return thisIsSharedConfig;
    }

    @Override
    public int hashCode() {
        return
            Objects.hash(
                theName,
                theDescription,
                theSchema,
                thisIsSharedConfig);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayServiceType)) {
            return false;
        }
        final GatewayServiceType other = (GatewayServiceType) obj;
        // All four fields must match; the three strings are compared with their own equals, so
        // they are expected to be non-null here, and the flag is compared by value.
        return theName.equals(other.theName) &&
            theDescription.equals(other.theDescription) &&
            theSchema.equals(other.theSchema) &&
            thisIsSharedConfig == other.thisIsSharedConfig;
    }

    @Override
    public String toString() {
        // The initial capacity of 100 only sizes the buffer; longer text still grows it.
        StringBuilder sb = new StringBuilder(100);
        sb.append(
            "ServiceType [" +
                "Name=" + theName +
                ", Description=" + theDescription +
                ", Schema=" + theSchema);
        // The flag appears only when it is true: a type named "a" with shared config false prints
        // ServiceType [Name=a, Description=..., Schema=...] with no SharedConfig entry.
        if (thisIsSharedConfig) {
            sb.append(", SharedConfig=true");
        }
        sb.append(']');
        return sb.toString();
    }
}
