/*
 * Holds the name, mode, description, schema and configuration upgrade function of a service type
 * as final fields set once by the package-private constructor, with getters that return them as
 * given. Equality and hashing use the name, mode, description and schema only, so two instances
 * that differ just in their upgrade function count as equal, which keeps equals and hashCode
 * consistent.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.framework.ServiceMode;

import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link InternalServiceType}.
 */
@Immutable
final class ServiceTypeImpl implements InternalServiceType {

    private final String theName;
    private final ServiceMode theMode;
    private final String theDescription;
    private final String theSchema;
    /**
     * Takes a configuration version number and a configuration map and returns a map; this class
     * only stores and returns it and never calls it.
     */
    private final BiFunction<Integer, Map<String, Object>, Map<String, Object>> theConfigUpgradeFunction;

    ServiceTypeImpl(
        String name,
        ServiceMode mode,
        String description,
        String schema,
        BiFunction<Integer, Map<String, Object>, Map<String, Object>> configUpgradeFunction) {
        theName = name;
        theMode = mode;
        theDescription = description;
        theSchema = schema;
        theConfigUpgradeFunction = configUpgradeFunction;
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public ServiceMode getMode() {
        return theMode;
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
        // The upgrade function is left out, as in the application details.
        return Objects.hash(theName, theMode, theDescription, theSchema);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ServiceTypeImpl)) return false;
        final ServiceTypeImpl other = (ServiceTypeImpl) obj;
        // The mode is compared by identity while the strings use equals; the upgrade function is
        // left out so that this matches hashCode.
        return theName.equals(other.theName)
            && theMode == other.theMode
            && theDescription.equals(other.theDescription)
            && theSchema.equals(other.theSchema);
    }

    @Override
    public String toString() {
        return "ServiceType [Name=" + theName + ", Mode=" + theMode + ", Description=" + theDescription + "]";
    }
}
