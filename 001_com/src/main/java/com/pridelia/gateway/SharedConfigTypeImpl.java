/*
 * Holds the name, description, schema and configuration upgrade function of a shared configuration
 * type, set once by the package-private constructor and returned as given by the getters. Unlike
 * the service type it has no mode, and its equality and hashing both use the name, description and
 * schema only.
 */
package com.pridelia.gateway;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link InternalSharedConfigType}.
 */
@Immutable
final class SharedConfigTypeImpl implements InternalSharedConfigType {

    private final String theName;
    private final String theDescription;
    private final String theSchema;
    private final BiFunction<Integer, Map<String, Object>, Map<String, Object>> theConfigUpgradeFunction;

    SharedConfigTypeImpl(
        String name,
        String description,
        String schema,
        BiFunction<Integer, Map<String, Object>, Map<String, Object>> configUpgradeFunction) {
        theName = name;
        theDescription = description;
        theSchema = schema;
        theConfigUpgradeFunction = configUpgradeFunction;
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
    public BiFunction<Integer, Map<String, Object>, Map<String, Object>> getConfigUpgradeFunction() {
        return theConfigUpgradeFunction;
    }

    @Override
    public int hashCode() {
        // The upgrade function is left out here as it is in equals, so instances that equals finds
        // equal always share a hash code.
        return Objects.hash(theName, theDescription, theSchema);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Only another instance of this class can be equal; other implementations of the interface
        // are rejected even when they hold the same values.
        if (!(obj instanceof SharedConfigTypeImpl)) return false;
        final SharedConfigTypeImpl other = (SharedConfigTypeImpl) obj;
        return theName.equals(other.theName)
            && theDescription.equals(other.theDescription)
            && theSchema.equals(other.theSchema);
    }

    @Override
    public String toString() {
        return "SharedConfigType [Name=" + theName + ", Description=" + theDescription + "]";
    }
}
