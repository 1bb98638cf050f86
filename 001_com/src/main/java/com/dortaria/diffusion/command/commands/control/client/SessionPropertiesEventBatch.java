package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A batch of client session properties events. Implemented as a context
 * injectable, as the events themselves can be, where a single
 * conversation ID applies to every event in the batch.
 *
 */
@Immutable
public final class SessionPropertiesEventBatch
extends AbstractContextInjectable {

    /**
     * An unmodifiable view of the list given at construction. It is not copied, so changes the
     * caller makes to the original list remain visible.
     */
    private final List<SessionPropertiesEvent> events;

    /**
     * Creates a new instance.
     *
     * @param unmodifiableEvents the list of the events.
     */
    public SessionPropertiesEventBatch(
        List<SessionPropertiesEvent> unmodifiableEvents) {

        // Public constructors leave the conversation ID null; withNewContext is how a batch gets
        // one.
        this(null, Collections.unmodifiableList(unmodifiableEvents));
    }

    /**
     * Creates a new instance with one event as the singleton value in
     * the batch.
     *
     * @param event the single item in the batch.
     */
    public SessionPropertiesEventBatch(SessionPropertiesEvent event) {
        // A batch built this way always holds exactly one event.
        this(null, Collections.singletonList(event));
    }

    /**
     * Creates a new instance.
     *
     * @param conversationId for the batch.
     * @param unmodifiableEvents to be encapsulated.
     */
    /* package */ SessionPropertiesEventBatch(
        ConversationId conversationId,
        List<SessionPropertiesEvent> unmodifiableEvents) {

        super(conversationId);
        this.events = Collections.unmodifiableList(unmodifiableEvents);
    }

    public List<SessionPropertiesEvent> getEvents() {
        return events;
    }

    /**
     * Creates a new batch with the same events but a different context
     * (i.e. CID).
     *
     * @param cid to set.
     *
     * @return the new instance.
     */
    public SessionPropertiesEventBatch withNewContext(ConversationId cid) {
        // The new batch shares the same event list rather than copying it; only the context
        // differs.
        return new SessionPropertiesEventBatch(cid, events);
    }

    /**
     * @see com.dortaria.diffusion.command.commands.control.AbstractContextInjectable#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the context hash from super with the list hash, matching the fields that equals
        // compares.
        return super.hashCode()*31 + events.hashCode();
    }

    /**
     * @see com.dortaria.diffusion.command.commands.control.AbstractContextInjectable#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!super.equals(o)) {
            return false;
        }

        // The cast relies on super.equals returning false for objects of any other type.
        SessionPropertiesEventBatch other = (SessionPropertiesEventBatch) o;

        return events.equals(other.events);
    }

    /**
     * @see com.dortaria.diffusion.command.commands.control.AbstractContextInjectable#toString()
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(100);
        sb
            .append(getClass().getSimpleName())
            .append(" batch of ")
            .append(events.size())
            .append(" events");
        ConversationId cid = getContextUnchecked();
        if (cid != null) {
            sb
                .append(", cid=")
                .append(cid);
        }

        return sb.toString();
    }
}
