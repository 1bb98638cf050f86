package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.control.ControlGroup;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Parameters of a topic control handler registration.
 */
@Immutable
public final class TopicControlRegistrationParameters {

    private final ServiceDefinition<?, ?> theServiceDefinition;
    private final ControlGroup theControlGroup;
    private final String theTopicPath;

    /**
     * Constructor.
     *
     * @param serviceDefinition the service the handler serves
     * @param controlGroup the control group
     * @param topicPath the topic selector or path the handler covers
     */
    public TopicControlRegistrationParameters(ServiceDefinition<?, ?> serviceDefinition,
        ControlGroup controlGroup,
        String topicPath) {
        // Nothing is validated and nulls are stored as given. equals, hashCode and toString
        // tolerate nulls. The serialiser's write dereferences the service definition and control
        // group, so those two must be non-null to be written.
        theServiceDefinition = serviceDefinition;
        theControlGroup = controlGroup;
        theTopicPath = topicPath;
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
     * @return the topic selector or path the handler covers
     */
    public String getTopicPath() {
        return theTopicPath;
    }

    @Override
    public int hashCode() {
        // Covers the same three fields as equals, so equal parameters always hash alike.
        return Objects.hash(theServiceDefinition, theControlGroup, theTopicPath);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof rejects null and other types. The class is final, so equality stays
        // symmetric.
        if (!(obj instanceof TopicControlRegistrationParameters)) {
            return false;
        }
        final TopicControlRegistrationParameters other = (TopicControlRegistrationParameters) obj;
        return Objects.equals(theServiceDefinition, other.theServiceDefinition) &&
            Objects.equals(theControlGroup, other.theControlGroup) &&
            Objects.equals(theTopicPath, other.theTopicPath);
    }

    @Override
    public String toString() {
        return "TopicControlRegistrationParameters [" + theServiceDefinition + ", " + theControlGroup + ", " + theTopicPath + ']';
    }
}
