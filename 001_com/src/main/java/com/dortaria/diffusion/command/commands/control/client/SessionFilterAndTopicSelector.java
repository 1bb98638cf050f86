package com.dortaria.diffusion.command.commands.control.client;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A session filter and a topic selector expression.
 */
@Immutable
public final class SessionFilterAndTopicSelector {

    /**
     * Either string may be null. Objects.hash and Objects.equals treat two nulls as equal.
     */
    private final String theFilter;
    private final String theSelector;

    /**
     * Constructor.
     *
     * @param filter the session filter
     * @param selector the topic selector expression
     */
    public SessionFilterAndTopicSelector(String filter, String selector) {
        theFilter = filter;
        theSelector = selector;
    }

    /**
     * @return the session filter
     */
    public String getFilter() {
        return theFilter;
    }

    /**
     * @return the topic selector expression
     */
    public String getSelector() {
        return theSelector;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theFilter, theSelector);
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so instanceof excludes subclasses as well as null.
        if (!(obj instanceof SessionFilterAndTopicSelector)) {
            return false;
        }
        final SessionFilterAndTopicSelector other = (SessionFilterAndTopicSelector) obj;
        // Both fields must match. They are compared position by position, so swapping filter and
        // selector gives an unequal value.
        return Objects.equals(theFilter, other.theFilter) &&
            Objects.equals(theSelector, other.theSelector);
    }

    @Override
    public String toString() {
        return "SessionFilterAndTopicSelector [" + theFilter + ", " + theSelector + ']';
    }
}
