package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl.CloseReason;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionEventStream.Event;
import com.dortaria.diffusion.client.features.control.clients.ClientControl.SessionPropertiesStream.EventType;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * {@code Session} properties event.
 *
 */
@Immutable
public final class SessionPropertiesEvent
extends AbstractContextInjectable
implements Event {

    /**
     * {@code Session} event type.
     *
     */
    public enum Type {
        OPEN,
        UPDATE,
        CLOSE
    }

    /**
     * Which fields are set depends on theType. OPEN has only new properties. UPDATE has an update
     * type plus old and new properties. CLOSE has old properties holding the last known values and
     * a close reason. Unused fields are null.
     */
    private final InternalSessionId theSessionId;

    private final Type theType;

    private final EventType theUpdateType;

    private final Map<String, String> theOldProperties;

    private final Map<String, String> theNewProperties;

    private final CloseReason theCloseReason;

    /**
     * Factory method for creating open events.
     *
     * @param sessionId the ID of the {@code Session} for which this is an
     * event.
     * @param currentProperties of the {@code Session}.
     *
     * @return the {@code Event}.
     */
    public static SessionPropertiesEvent createOpenEvent(
        InternalSessionId sessionId,
        Map<String, String> currentProperties) {

        // The public factories pass a null conversation ID; only the package-private ones set one.
        return createOpenEvent(null, sessionId, currentProperties);
    }

    /**
     * Factory method for creating open events.
     *
     * @param cid the conversation ID.
     * @param sessionId the ID of the {@code Session} for which this is an
     * event.
     * @param currentProperties of the {@code Session}.
     *
     * @return the {@code Event}.
     */
    /* package */ static SessionPropertiesEvent createOpenEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        Map<String, String> currentProperties) {

        // Collections.unmodifiableMap throws NullPointerException on null, so currentProperties
        // must not be null. The map is wrapped rather than copied, so later changes to it are
        // visible through the event.
        return new SessionPropertiesEvent(
            cid,
            Type.OPEN,
            null,
            sessionId,
            null,
            Collections.unmodifiableMap(currentProperties),
            null
        );
    }

    /**
     * Factory method for creating property update events.
     *
     * @param sessionId the ID of the {@code Session} for which this is an
     * event.
     * @param eventType the type of update.
     * @param oldProperties of the {@code Session} before the update.
     * @param newProperties of the {@code Session} after the update.
     *
     * @return the {@code Event}.
     */
    public static SessionPropertiesEvent createUpdateEvent(
        InternalSessionId sessionId,
        EventType eventType,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) {

        return createUpdateEvent(
            null,
            sessionId,
            eventType,
            oldProperties,
            newProperties);
    }

    /**
     * Factory method for creating property update events.
     *
     * @param cid the conversation ID.
     * @param sessionId the ID of the {@code Session} for which this is an
     * event.
     * @param eventType the type of update.
     * @param oldProperties of the {@code Session} before the update.
     * @param newProperties of the {@code Session} after the update.
     *
     * @return the {@code Event}.
     */
    /* package */ static SessionPropertiesEvent createUpdateEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        EventType eventType,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) {

        // Neither map may be null. The old map is exactly what changedProperties returns for this
        // event.
        return new SessionPropertiesEvent(
            cid,
            Type.UPDATE,
            eventType,
            sessionId,
            Collections.unmodifiableMap(oldProperties),
            Collections.unmodifiableMap(newProperties),
            null
        );
    }

    /**
     * Factory method for creating close events.
     *
     * @param sessionId the ID of the {@code Session} for which this is an
     * event.
     * @param closeReason the reason that the {@code Session} has been closed.
     * @param lastKnownProperties of the {@code Session} before it was closed.
     *
     * @return the {@code Event}.
     */
    public static SessionPropertiesEvent createCloseEvent(
        InternalSessionId sessionId,
        CloseReason closeReason,
        Map<String, String> lastKnownProperties) {

        return createCloseEvent(
            null,
            sessionId,
            closeReason,
            lastKnownProperties
        );
    }

    /**
     * Factory method for creating close events.
     *
     * @param cid the conversation ID.
     * @param sessionId the ID of the {@code Session} for which this is an
     * event.
     * @param closeReason the reason that the {@code Session} has been closed.
     * @param lastKnownProperties of the {@code Session} before it was closed.
     *
     * @return the {@code Event}.
     */
    /* package */ static SessionPropertiesEvent createCloseEvent(
        ConversationId cid,
        InternalSessionId sessionId,
        CloseReason closeReason,
        Map<String, String> lastKnownProperties) {

        // The last known properties go into the old map, which properties() returns for CLOSE
        // events. The map must not be null.
        return new SessionPropertiesEvent(
            cid,
            Type.CLOSE,
            null,
            sessionId,
            Collections.unmodifiableMap(lastKnownProperties),
            null,
            closeReason
        );
    }

    /**
     * Constructor.
     *
     * @param conversationId for the event.
     * @param type of the event.
     * @param updateType the type of update, or null for open and close
     * events.
     * @param sessionId to which this event applies.
     * @param oldProperties the old properties.
     * @param newProperties the new properties.
     * @param closeReason the new closed reason.
     */
    private SessionPropertiesEvent(
      ConversationId conversationId,
      Type type,
      EventType updateType,
      InternalSessionId sessionId,
      Map<String, String> oldProperties,
      Map<String, String> newProperties,
      CloseReason closeReason) {

        super(conversationId);
        theType = type;
        theUpdateType = updateType;
        theSessionId = sessionId;
        theOldProperties = oldProperties;
        theNewProperties = newProperties;
        theCloseReason = closeReason;
    }

    public Type getType() {
        return theType;
    }

    public EventType getUpdateType() {
        return theUpdateType;
    }

    public Map<String, String> getOldProperties() {
        return theOldProperties;
    }

    public Map<String, String> getNewProperties() {
        return theNewProperties;
    }

    /**
     * @return the {@code Session} ID.
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the reason the {@code Session} closed, or null for open and update events.
     */
    public CloseReason getCloseReason() {
        return theCloseReason;
    }

    /**
     * @return the {@code Session} ID.
     */
    @Override
    public InternalSessionId sessionId() {
        return theSessionId;
    }

    @Override
    public Event.Type type() {
        // Only UPDATE events with update type UPDATED report PROPERTIES. OPEN and CLOSE have a
        // null update type and so report STATE.
        return theUpdateType == EventType.UPDATED ?
            Event.Type.PROPERTIES :
            Event.Type.STATE;
    }

    @Override
    public State state() {
        // OPEN maps to ACTIVE and CLOSE to CLOSED. For UPDATE the update type decides, and any
        // type not listed is treated as ACTIVE.
        switch (theType) {
        case CLOSE:
            return State.CLOSED;
        case OPEN:
            return State.ACTIVE;
        default:
            switch (theUpdateType) {
            case DISCONNECTED:
                return State.DISCONNECTED;
            case FAILED_OVER:
                return State.FAILED_OVER;
            case RECONNECTED:
                return State.RECONNECTED;
            default:
                return State.ACTIVE;
            }
        }
    }

    @Override
    public boolean isOpenEvent() {
        // True for OPEN events. CLOSE events and UPDATED property changes both give false.
        return type() == Event.Type.STATE && state() == State.ACTIVE;
    }

    @Override
    public Map<String, String> properties() {
        // Returns the new properties for OPEN and UPDATE, and the last known properties for CLOSE.
        return theType == Type.CLOSE ?
            theOldProperties : theNewProperties;
    }

    @Override
    public Map<String, String> changedProperties() {
        // Empty for OPEN and CLOSE, even though CLOSE keeps its properties in the old map.
        return theType == Type.UPDATE ?
            theOldProperties : Collections.<String, String>emptyMap();
    }

    @Override
    public CloseReason closeReason() {
        return theCloseReason;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // Null fields are skipped rather than hashed, and equals compares the same fields, so
        // equal events hash alike.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + theType.hashCode();
        result = prime * result + theSessionId.hashCode();
        if (theOldProperties != null) {
            result = prime * result + theOldProperties.hashCode();
        }
        if (theNewProperties != null) {
            result = prime * result + theNewProperties.hashCode();
        }
        if (theCloseReason != null) {
            result = prime * result + theCloseReason.hashCode();
        }
        if (theUpdateType != null) {
            result = prime * result + theUpdateType.hashCode();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!super.equals(obj)) {
            return false;
        }

        // The cast relies on super.equals returning false for objects of any other type.
        SessionPropertiesEvent other = (SessionPropertiesEvent) obj;

        return
            theType == other.theType &&
            theSessionId.equals(other.theSessionId) &&
            Objects.equals(theOldProperties, other.theOldProperties) &&
            Objects.equals(theNewProperties, other.theNewProperties) &&
            Objects.equals(theCloseReason, other.theCloseReason) &&
            Objects.equals(theUpdateType, other.theUpdateType);
    }

    /**
     * @see com.dortaria.diffusion.command.commands.control.AbstractContextInjectable#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb
            .append("Event: ")
            .append(theType)
            .append('(')
            .append(theSessionId)
            .append(',');
        switch (theType) {
        case CLOSE:
            sb
                .append(theOldProperties)
                .append(',')
                .append(theCloseReason);
            break;
        case OPEN:
            sb
                .append(theNewProperties);
            break;
        case UPDATE:
        sb
            .append(theUpdateType)
            .append(',')
            .append(theOldProperties)
            .append(',')
            .append(theNewProperties);
        break;
        default:
            break;

        }

        ConversationId cid = getContextUnchecked();
        if (cid != null) {
            sb.append(',').append(cid);
        }

        sb.append(')');

        return sb.toString();
    }
}
