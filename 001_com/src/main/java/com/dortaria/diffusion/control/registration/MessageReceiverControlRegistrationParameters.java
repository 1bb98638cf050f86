package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parameters of a request receiver registration.
 */
@Immutable
public final class MessageReceiverControlRegistrationParameters {

    private final ServiceDefinition<?, ?> theServiceDefinition;
    private final ControlGroup theControlGroup;
    private final String theTopicPath;
    private final List<String> theSessionProperties;

    /**
     * Constructor.
     *
     * @param serviceDefinition the service the handler serves
     * @param controlGroup the control group
     * @param topicPath the message path
     * @param sessionProperties the session properties to deliver with each request
     */
    public MessageReceiverControlRegistrationParameters(ServiceDefinition<?, ?> serviceDefinition,
        ControlGroup controlGroup,
        String topicPath,
        List<String> sessionProperties) {
        // No argument is checked; equals, hashCode and toString accept nulls, but the serialiser's
        // write does not.
        theServiceDefinition = serviceDefinition;
        theControlGroup = controlGroup;
        theTopicPath = topicPath;
        // The list is kept as passed in, and the getter returns that same list, so equals and
        // hashCode see its contents at the time of the call.
        theSessionProperties = sessionProperties;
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
     * @return the message path
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    /**
     * @return the session properties to deliver with each request
     */
    public List<String> getSessionProperties() {
        return theSessionProperties;
    }

    @Override
    public int hashCode() {
        // All four fields take part. The list compares by its elements in order, so the same
        // properties in a different order give a different registration.
        return Objects.hash(theServiceDefinition, theControlGroup, theTopicPath, theSessionProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MessageReceiverControlRegistrationParameters)) {
            return false;
        }
        final MessageReceiverControlRegistrationParameters other = (MessageReceiverControlRegistrationParameters) obj;
        // Must compare the same fields that hashCode uses, so that equal objects have equal
        // hashes.
        return Objects.equals(theServiceDefinition, other.theServiceDefinition) &&
            Objects.equals(theControlGroup, other.theControlGroup) &&
            Objects.equals(theTopicPath, other.theTopicPath) &&
            Objects.equals(theSessionProperties, other.theSessionProperties);
    }

    @Override
    public String toString() {
        return "MessageReceiverControlRegistrationParameters [" + theServiceDefinition + ", " + theControlGroup + ", " + theTopicPath + ", " + theSessionProperties + ']';
    }
}
