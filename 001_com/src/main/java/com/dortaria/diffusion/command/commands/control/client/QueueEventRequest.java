package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Notification that the queue of a session crossed a threshold.
 */
@Immutable
public final class QueueEventRequest extends AbstractContextInjectable {

    /**
     * Fields are stored as given, without null checks.
     */
    private final InternalSessionId theSessionId;
    private final QueueEventType theQueueEvent;
    private final ClientControl.MessageQueuePolicy theMessageQueuePolicy;

    /**
     * Constructor.
     *
     * @param context the conversation id
     * @param sessionId the session
     * @param queueEvent the threshold crossed
     * @param messageQueuePolicy the queue policy of the session
     */
    public QueueEventRequest(ConversationId context,
        InternalSessionId sessionId,
        QueueEventType queueEvent,
        ClientControl.MessageQueuePolicy messageQueuePolicy) {
        // The conversation id is held by the superclass. equals and hashCode include it, so equal
        // events in different conversations differ.
        super(context);
        theSessionId = sessionId;
        theQueueEvent = queueEvent;
        theMessageQueuePolicy = messageQueuePolicy;
    }

    /**
     * @return the session
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the threshold crossed
     */
    public QueueEventType getQueueEvent() {
        return theQueueEvent;
    }

    /**
     * @return the queue policy of the session
     */
    public ClientControl.MessageQueuePolicy getMessageQueuePolicy() {
        return theMessageQueuePolicy;
    }

    /**
     * The threshold a queue crossed.
     */
    public enum QueueEventType {
        /**
         * The queue grew past the upper threshold.
         */
        UPPER_THRESHOLD_CROSSED,
        /**
         * The queue shrank below the lower threshold.
         */
        LOWER_THRESHOLD_CROSSED
    }

    @Override
    public int hashCode() {
        // The superclass hash is mixed with every field that equals compares, keeping hashCode
        // consistent with equals.
        return 31 * super.hashCode() + Objects.hash(theSessionId, theQueueEvent, theMessageQueuePolicy);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        // This cast relies on super.equals returning true only for another QueueEventRequest.
        // Otherwise it throws ClassCastException.
        final QueueEventRequest other = (QueueEventRequest) obj;
        // The event type is an enum, so Objects.equals here amounts to identity. The policy uses
        // its own equals.
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(theQueueEvent, other.theQueueEvent) &&
            Objects.equals(theMessageQueuePolicy, other.theMessageQueuePolicy);
    }

    @Override
    public String toString() {
        return "QueueEventRequest [" + theSessionId + ", " + theQueueEvent + ", " + theMessageQueuePolicy + ", " + getContextUnchecked() + ']';
    }
}
