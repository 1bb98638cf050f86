/*
 * Holds the finished description of an application: its type, global schema, configuration
 * version, service and shared configuration types, and the global configuration upgrade function.
 * The constructor copies both type collections into unmodifiable lists, so the getters can return
 * them directly and neither the builder nor callers can change them afterwards. Equality, hashing
 * and the string form cover every field except the upgrade function.
 */
package com.pridelia.gateway;

import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfigType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link InternalApplicationDetails}
 */
@Immutable
final class ApplicationDetailsImpl
    implements InternalApplicationDetails {

    private final String theApplicationType;
    private final String theSchema;
    private final int theConfigurationVersion;
    private final List<ServiceType> theServiceTypes;
    private final List<SharedConfigType> theSharedConfigTypes;
    private final BiFunction<Integer, Map<String, Object>, Map<String, Object>>
        theGlobalConfigUpgradeFunction;

    /**
     * Constructor for {@link ApplicationDetailsImpl}.
     *
     * @param applicationType
     *            the application type.
     * @param schema
     *            the application schema
     * @param configurationVersion
     *            the configuration version
     * @param serviceTypes
     *            the list of supported service types
     * @param sharedConfigTypes
     *            the list of supported shared configuration types
     * @param globalConfigUpgradeFunction
     *            the global configuration parameters
     *            upgrade function
     */
    ApplicationDetailsImpl(
        String applicationType,
        String schema,
        int configurationVersion,
        Collection<ServiceType> serviceTypes,
        Collection<SharedConfigType> sharedConfigTypes,
        BiFunction<Integer, Map<String, Object>, Map<String, Object>> globalConfigUpgradeFunction) {

        // The constructor validates nothing; when called from ApplicationDetailsBuilder.build, the
        // type is already trimmed and non-empty, the version non-negative and at least one service
        // type present.
        theApplicationType = applicationType;
        theSchema = schema;
        theConfigurationVersion = configurationVersion;
        // Copying first detaches the list from the builder's map view, then wrapping blocks
        // changes; the order is the builder's registration order.
        theServiceTypes = Collections.unmodifiableList(new ArrayList<>(serviceTypes));

        // An empty input maps to the shared immutable empty list instead of a fresh wrapper; both
        // compare equal as lists, so equals is unaffected.
        if (sharedConfigTypes.isEmpty()) {
            theSharedConfigTypes = Collections.emptyList();
        }
        else {
            theSharedConfigTypes = Collections.unmodifiableList(new ArrayList<>(sharedConfigTypes));
        }
        theGlobalConfigUpgradeFunction = globalConfigUpgradeFunction;
    }

    @Override
    public String getApplicationType() {
        return theApplicationType;
    }

    @Override
    public String getGlobalSchema() {
        return theSchema;
    }

    @Override
    public List<ServiceType> getServiceTypes() {
        return theServiceTypes;
    }

    @Override
    public List<SharedConfigType> getSharedConfigTypes() {
        return theSharedConfigTypes;
    }

    @Override
    public int getConfigurationVersion() {
        return theConfigurationVersion;
    }

    @Override
    public BiFunction<Integer, Map<String, Object>, Map<String, Object>> getGlobalConfigUpgradeFunction() {
        return theGlobalConfigUpgradeFunction;
    }

    /**
     * The upgrade function is left out here as in equals, so two details differing only in that
     * function are equal and share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
            theApplicationType,
            theSchema,
            theConfigurationVersion,
            theServiceTypes,
            theSharedConfigTypes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ApplicationDetailsImpl)) return false;
        ApplicationDetailsImpl other = (ApplicationDetailsImpl) obj;
        // List equality is element by element and order sensitive, so the same types registered in
        // another order make two details unequal.
        return theApplicationType.equals(other.theApplicationType)
            && theSchema.equals(other.theSchema)
            && theConfigurationVersion == other.theConfigurationVersion
            && theServiceTypes.equals(other.theServiceTypes)
            && theSharedConfigTypes.equals(other.theSharedConfigTypes)
            ? true
            : false;
    }

    @Override
    public String toString() {
        return "ApplicationDetails ["
            + "Application Type=" + theApplicationType + ", "
            + "Schema=" + theSchema + ", "
            + "ConfigurationVersion=" + theConfigurationVersion + ", "
            + "Service Types=" + theServiceTypes + ", "
            + "SharedConfig Types=" + theSharedConfigTypes
            + "]";
    }
}
