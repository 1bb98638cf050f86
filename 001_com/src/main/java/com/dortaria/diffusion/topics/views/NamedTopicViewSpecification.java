package com.dortaria.diffusion.topics.views;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A request to create a topic view: its name and specification.
 */
@Immutable
public final class NamedTopicViewSpecification {

    private final String theName;
    private final String theSpecification;

    /**
     * Constructor.
     *
     * @param name the view name
     * @param specification the view specification
     */
    public NamedTopicViewSpecification(String name, String specification) {
        // Nulls are refused here, so equals and hashCode can use both fields without checks, and a
        // read that yields null fails at construction.
        theName = Objects.requireNonNull(name, "name is null");
        theSpecification = Objects.requireNonNull(specification, "specification is null");
    }

    /**
     * @return the view name
     */
    public String getName() {
        return theName;
    }

    /**
     * @return the view specification
     */
    public String getSpecification() {
        return theSpecification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NamedTopicViewSpecification)) {
            return false;
        }
        final NamedTopicViewSpecification other = (NamedTopicViewSpecification) o;
        // Both fields must match; two requests with the same name but different specifications are
        // unequal.
        return theName.equals(other.theName) && theSpecification.equals(other.theSpecification);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, as the hash contract requires.
        return Objects.hash(theName, theSpecification);
    }

    @Override
    public String toString() {
        return "NamedTopicViewSpecification[name=" + theName + ", specification=" + theSpecification + ']';
    }
}
