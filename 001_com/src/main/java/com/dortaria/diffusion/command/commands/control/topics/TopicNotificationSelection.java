package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.conversation.ConversationId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Selection or deselection of topics for a topic notification listener.
 */
@Immutable
public final class TopicNotificationSelection {

    /**
     * Neither field is checked for null. equals, hashCode and toString tolerate nulls through
     * Objects and concatenation.
     */
    private final ConversationId theCid;
    private final String theSelector;

    /**
     * Constructor.
     *
     * @param cid the conversation of the listener
     * @param selector the topic selector expression
     */
    public TopicNotificationSelection(ConversationId cid, String selector) {
        theCid = cid;
        theSelector = selector;
    }

    /**
     * @return the conversation of the listener
     */
    public ConversationId getCid() {
        return theCid;
    }

    /**
     * @return the topic selector expression
     */
    public String getSelector() {
        return theSelector;
    }

    @Override
    public int hashCode() {
        // Selectors are compared as plain strings. Two expressions that differ only in spelling
        // count as different selections.
        return Objects.hash(theCid, theSelector);
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, and the final class keeps equality symmetric.
        if (!(obj instanceof TopicNotificationSelection)) {
            return false;
        }
        final TopicNotificationSelection other = (TopicNotificationSelection) obj;
        return Objects.equals(theCid, other.theCid) &&
            Objects.equals(theSelector, other.theSelector);
    }

    @Override
    public String toString() {
        return "TopicNotificationSelection [" + theCid + ", " + theSelector + ']';
    }
}
