package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Request to register or deregister a session properties listener.
 */
@Immutable
public final class SessionPropertiesListenerRegistrationRequest {

    private final ConversationId theConversationId;
    /**
     * Null marks a deregistration. A registration always has a non-null set, which may be empty.
     */
    private final Set<String> theProperties;

    private SessionPropertiesListenerRegistrationRequest(ConversationId conversationId, Set<String> properties) {
        theConversationId = conversationId;
        theProperties = properties;
    }

    /**
     * Create a registration request.
     *
     * @param properties the names of the properties the listener requires
     * @param conversationId the conversation of the listener
     * @return the request
     */
    public static SessionPropertiesListenerRegistrationRequest createRegistrationRequest(
        Set<String> properties,
        ConversationId conversationId) {
        // Copies the caller's set, so later changes to it do not reach the request. The copy is
        // wrapped so it cannot be changed through getProperties.
        return new SessionPropertiesListenerRegistrationRequest(
            conversationId,
            Collections.unmodifiableSet(new HashSet<>(properties)));
    }

    /**
     * Create a deregistration request.
     *
     * @param conversationId the conversation of the listener
     * @return the request
     */
    public static SessionPropertiesListenerRegistrationRequest createDeregistrationRequest(
        ConversationId conversationId) {
        // Null properties are what make isRegistration return false.
        return new SessionPropertiesListenerRegistrationRequest(conversationId, null);
    }

    /**
     * @return the conversation of the listener
     */
    public ConversationId getConversationId() {
        return theConversationId;
    }

    /**
     * @return the required property names, or null for a deregistration
     */
    public Set<String> getProperties() {
        return theProperties;
    }

    /**
     * @return whether this is a registration rather than a deregistration
     */
    public boolean isRegistration() {
        return theProperties != null;
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts the null properties of a deregistration.
        return Objects.hash(theConversationId, theProperties);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionPropertiesListenerRegistrationRequest)) {
            return false;
        }
        final SessionPropertiesListenerRegistrationRequest other = (SessionPropertiesListenerRegistrationRequest) obj;
        // Property sets compare by contents, so order does not matter. A deregistration and a
        // registration for the same conversation are never equal.
        return theConversationId.equals(other.theConversationId) &&
            Objects.equals(theProperties, other.theProperties);
    }

    @Override
    public String toString() {
        return (isRegistration() ? "Register " + theProperties : "Deregister") + " [" + theConversationId + ']';
    }
}
