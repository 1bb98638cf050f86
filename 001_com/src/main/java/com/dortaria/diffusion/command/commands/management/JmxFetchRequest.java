package com.dortaria.diffusion.command.commands.management;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request for the values of JMX attributes.
 */
@Immutable
public final class JmxFetchRequest {

    private final String theObjectName;
    private final List<String> theAttributes;

    /**
     * Constructor.
     *
     * @param objectName the MBean object name pattern
     * @param attributes the attribute names
     */
    public JmxFetchRequest(String objectName, List<String> attributes) {
        theObjectName = objectName;
        // The list is stored as given, not copied, so the request stays unchanged only while the
        // caller leaves the list alone.
        theAttributes = attributes;
    }

    /**
     * @return the MBean object name pattern
     */
    public String getObjectName() {
        return theObjectName;
    }

    /**
     * @return the attribute names
     */
    public List<String> getAttributes() {
        return theAttributes;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal requests hash alike; either field may be
        // null.
        return Objects.hash(theObjectName, theAttributes);
    }

    @Override
    public boolean equals(Object obj) {
        // Rejects null as well; the class is final, so no subclass can make equality one-sided.
        if (!(obj instanceof JmxFetchRequest)) {
            return false;
        }
        final JmxFetchRequest other = (JmxFetchRequest) obj;
        return Objects.equals(theObjectName, other.theObjectName) &&
            Objects.equals(theAttributes, other.theAttributes);
    }

    @Override
    public String toString() {
        return "JmxFetchRequest [" + theObjectName + ", " + theAttributes + ']';
    }
}
