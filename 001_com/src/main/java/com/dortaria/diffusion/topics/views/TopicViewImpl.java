/*
 * Holds a topic view's name, specification and the roles of its creator as an immutable value.
 * Equality and hashing use all three fields, so two views with the same name but different roles
 * are unequal.
 */
package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicView}.
 */
@Immutable
public final class TopicViewImpl implements TopicView {

    private final String theName;
    private final String theSpecification;
    private final Set<String> theRoles;

    /**
     * Constructor.
     *
     * @param name the view name
     * @param specification the view specification
     * @param roles the roles of the session that created the view; copied
     */
    public TopicViewImpl(String name, String specification, Set<String> roles) {
        theName = Objects.requireNonNull(name, "name is null");
        theSpecification = Objects.requireNonNull(specification, "specification is null");
        // Copying into a new HashSet detaches the view from later changes to the caller's set, and
        // the unmodifiable wrapper stops getRoles callers from changing it. A null roles set
        // throws NullPointerException from the HashSet constructor.
        theRoles = Collections.unmodifiableSet(new HashSet<>(roles));
    }

    @Override
    public String getName() {
        return theName;
    }

    @Override
    public String getSpecification() {
        return theSpecification;
    }

    @Override
    public Set<String> getRoles() {
        return theRoles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Also returns false for null, because instanceof is false for null.
        if (!(o instanceof TopicViewImpl)) {
            return false;
        }
        final TopicViewImpl other = (TopicViewImpl) o;
        // Roles compare by contents regardless of order, so roles {a, b} and {b, a} are equal.
        return theName.equals(other.theName) &&
            theSpecification.equals(other.theSpecification) &&
            theRoles.equals(other.theRoles);
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals, so equal views always hash alike.
        return Objects.hash(theName, theSpecification, theRoles);
    }

    @Override
    public String toString() {
        return "TopicView[name=" + theName + ", specification=" + theSpecification + ", roles=" + theRoles + ']';
    }
}
