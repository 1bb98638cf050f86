/*
 * Immutable value pairing the service definition that a control handler serves with its control
 * group. Both fields drive equality, hashing and the string form, so separately built instances
 * with equal fields are interchangeable.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parameters of a control handler registration.
 */
@Immutable
public final class ControlRegistrationParameters {

    private final ServiceDefinition<?, ?> theServiceDefinition;
    private final ControlGroup theControlGroup;

    /**
     * Constructor.
     *
     * @param serviceDefinition the service the handler serves
     * @param controlGroup the control group
     */
    public ControlRegistrationParameters(ServiceDefinition<?, ?> serviceDefinition, ControlGroup controlGroup) {
        // No null checks: nulls can be stored and compared, but the serialiser's write
        // dereferences both fields.
        theServiceDefinition = serviceDefinition;
        theControlGroup = controlGroup;
    }

    /**
     * @return the service the handler serves
     */
    public ServiceDefinition<?, ?> getServiceDefinition() {
        return theServiceDefinition;
    }

    /**
     * @return the control group
     */
    public ControlGroup getControlGroup() {
        return theControlGroup;
    }

    @Override
    public int hashCode() {
        // For field hashes 2 and 3, Objects.hash gives 31 * (31 + 2) + 3 = 1026; a null field
        // counts as 0.
        return Objects.hash(theServiceDefinition, theControlGroup);
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so this instanceof test keeps equals symmetric.
        if (!(obj instanceof ControlRegistrationParameters)) {
            return false;
        }
        final ControlRegistrationParameters other = (ControlRegistrationParameters) obj;
        return Objects.equals(theServiceDefinition, other.theServiceDefinition) &&
            Objects.equals(theControlGroup, other.theControlGroup);
    }

    @Override
    public String toString() {
        return "ControlRegistrationParameters [" + theServiceDefinition + ", " + theControlGroup + ']';
    }
}
