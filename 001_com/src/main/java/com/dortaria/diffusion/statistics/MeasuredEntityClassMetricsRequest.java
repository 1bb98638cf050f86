package com.dortaria.diffusion.statistics;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request for the metrics of the entities of a measured entity class, optionally of a named
 * server of the cluster.
 */
@Immutable
public final class MeasuredEntityClassMetricsRequest {

    private final String theMeasuredEntityClassName;
    private final String theServerName;

    /**
     * Creates a request to the connected server.
     *
     * @param measuredEntityClassName the class name
     */
    public MeasuredEntityClassMetricsRequest(String measuredEntityClassName) {
        // A null server name means the connected server.
        this(measuredEntityClassName, null);
    }

    /**
     * Constructor.
     *
     * @param measuredEntityClassName the class name
     * @param serverName the server to ask, or null for the connected server
     */
    public MeasuredEntityClassMetricsRequest(String measuredEntityClassName, String serverName) {
        theMeasuredEntityClassName =
            Objects.requireNonNull(measuredEntityClassName, "measuredEntityClassName is null");
        // Null is kept as given. The protocol 21 serialiser writes null as an empty name and reads
        // an empty name back as null, so an empty server name becomes null after a round trip.
        theServerName = serverName;
    }

    /**
     * @return the class name
     */
    public String getMeasuredEntityClassName() {
        return theMeasuredEntityClassName;
    }

    /**
     * @return the server to ask, or null for the connected server
     */
    public String getServerName() {
        return theServerName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MeasuredEntityClassMetricsRequest)) {
            return false;
        }
        final MeasuredEntityClassMetricsRequest other = (MeasuredEntityClassMetricsRequest) o;
        // Objects.equals is used because the server name may be null; two requests to the
        // connected server for the same class are equal.
        return theMeasuredEntityClassName.equals(other.theMeasuredEntityClassName) &&
            Objects.equals(theServerName, other.theServerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theMeasuredEntityClassName, theServerName);
    }

    @Override
    public String toString() {
        return "MeasuredEntityClassMetricsRequest[class=" + theMeasuredEntityClassName +
            ", server=" + theServerName + ']';
    }
}
