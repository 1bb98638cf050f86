package com.dortaria.diffusion.control;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A named group of control handlers. Handlers registered for the same service in the same group
 * share its requests.
 */
@Immutable
public final class ControlGroup {

    /**
     * The default group.
     */
    public static final ControlGroup DEFAULT = new ControlGroup("default");

    private final String theName;

    /**
     * A null name fails here, so every group has a name and hashCode, equals and toString can use
     * it without a check.
     */
    private ControlGroup(String name) {
        theName = Objects.requireNonNull(name, "name is null");
    }

    /**
     * Return the group with a given name.
     *
     * @param name the name
     * @return the group
     */
    public static ControlGroup of(String name) {
        // The default name always gives back DEFAULT, not a second instance. A null name reaches
        // the constructor and fails there.
        return DEFAULT.theName.equals(name) ? DEFAULT : new ControlGroup(name);
    }

    /**
     * @return the group name
     */
    public String getName() {
        return theName;
    }

    @Override
    public int hashCode() {
        return theName.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by name alone, so groups made separately with the same name are equal.
        return obj instanceof ControlGroup && theName.equals(((ControlGroup) obj).theName);
    }

    @Override
    public String toString() {
        return theName;
    }
}
