/*
 * Immutable value holding the three things an authenticator registration names: the service
 * definition, the control group and the authenticator name. All three fields are used to compare,
 * hash and print values, so two separately built instances with equal fields stand for the same
 * registration.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parameters of an authenticator registration.
 */
@Immutable
public final class AuthenticatorRegistrationParameters {

    private final ServiceDefinition<?, ?> theServiceDefinition;
    private final ControlGroup theControlGroup;
    private final String theName;

    /**
     * Constructor.
     *
     * @param serviceDefinition the service the handler serves
     * @param controlGroup the control group
     * @param name the authenticator name
     */
    public AuthenticatorRegistrationParameters(ServiceDefinition<?, ?> serviceDefinition,
        ControlGroup controlGroup,
        String name) {
        // No field is checked for null; equality and hashing accept nulls, but the serialiser's
        // write dereferences the service definition and control group.
        theServiceDefinition = serviceDefinition;
        theControlGroup = controlGroup;
        theName = name;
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

    /**
     * @return the authenticator name
     */
    public String getName() {
        return theName;
    }

    @Override
    public int hashCode() {
        // Objects.hash folds the fields left to right from 1 with multiplier 31, and a null field
        // counts as 0; with hashes 2, 3 and 4 this is 31 * (31 * (31 + 2) + 3) + 4 = 31810.
        return Objects.hash(theServiceDefinition, theControlGroup, theName);
    }

    @Override
    public boolean equals(Object obj) {
        // Because the class is final, the instanceof test keeps equals symmetric.
        if (!(obj instanceof AuthenticatorRegistrationParameters)) {
            return false;
        }
        final AuthenticatorRegistrationParameters other = (AuthenticatorRegistrationParameters) obj;
        return Objects.equals(theServiceDefinition, other.theServiceDefinition) &&
            Objects.equals(theControlGroup, other.theControlGroup) &&
            Objects.equals(theName, other.theName);
    }

    @Override
    public String toString() {
        return "AuthenticatorRegistrationParameters [" + theServiceDefinition + ", " + theControlGroup + ", " + theName + ']';
    }
}
