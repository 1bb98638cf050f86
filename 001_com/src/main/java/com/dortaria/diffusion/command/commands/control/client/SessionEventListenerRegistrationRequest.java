package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.conversation.ConversationId;

import java.time.Instant;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Payload for the request to register a session event listener.
 */
@Immutable
public final class SessionEventListenerRegistrationRequest {
    /**
     * A null filter or null requested properties means the field was not given; the serialiser
     * sends it as absent rather than empty.
     */
    private final boolean thisIsClusterAware;

    private final String theSessionFilter;

    private final Set<String> theRequestedProperties;

    private final long theSessionStartTime;

    private final ConversationId theConversationId;

    /**
     * Constructor.
     *
     * @param clusterAware if this is a clustered registration.
     * @param sessionFilter specifies which sessions will be notified to
     * the Session Event Listener.
     * @param requestedProperties specifies which properties will be provided
     * in the event.
     * @param sessionStartTime the session start time in milliseconds since
     * the epoch, or 0 if not set.
     * @param conversationId associated with the registration.
     */
    public SessionEventListenerRegistrationRequest(
        boolean clusterAware,
        String sessionFilter,
        Set<String> requestedProperties,
        long sessionStartTime,
        ConversationId conversationId) {

        thisIsClusterAware = clusterAware;
        theSessionFilter = sessionFilter;
        // The set is kept as passed, not copied, so later changes by the caller show through
        // getRequestedProperties, equals and hashCode.
        theRequestedProperties = requestedProperties;
        theSessionStartTime = sessionStartTime;
        theConversationId = conversationId;
    }

    public boolean isClusterAware() {
        return thisIsClusterAware;
    }

    public String getSessionFilter() {
        return theSessionFilter;
    }

    public Set<String> getRequestedProperties() {
        return theRequestedProperties;
    }

    public long getSessionStartTime() {
        return theSessionStartTime;
    }

    public ConversationId getConversationID() {
        return theConversationId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so equal requests hash alike.
        return Objects.hash(
            thisIsClusterAware,
            theSessionFilter,
            theRequestedProperties,
            theSessionStartTime,
            theConversationId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof SessionEventListenerRegistrationRequest)) {
            return false;
        }

        SessionEventListenerRegistrationRequest other =
            (SessionEventListenerRegistrationRequest) obj;

        return theConversationId.equals(other.theConversationId)
            && thisIsClusterAware == other.thisIsClusterAware
            && Objects.equals(theSessionFilter, other.theSessionFilter)
            && Objects.equals(
                theRequestedProperties,
                other.theRequestedProperties)
            && theSessionStartTime == other.theSessionStartTime;
    }

    /**
     * @return string representation of this request.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb
            .append(getClass().getSimpleName())
            .append(':')
            .append(theConversationId)
            .append(" [Cluster aware=")
            .append(thisIsClusterAware)
            .append(", Session filter=")
            .append(theSessionFilter)
            .append(", Requested properties=")
            .append(theRequestedProperties);
        // A start time of 0 means not set and is left out. Any other value is shown as an instant;
        // for example, 1000 shows as 1970-01-01T00:00:01Z.
        if (theSessionStartTime != 0) {
            sb
                .append(", Session start time=")
                .append(
                    Instant
                        .ofEpochMilli(theSessionStartTime));
        }

        sb.append(']');

        return sb.toString();
    }
}
