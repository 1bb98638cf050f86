package com.dortaria.diffusion.command.commands.control.topics;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Notification of a missing topic, propagated to the handlers of other servers.
 */
@Immutable
public final class MissingTopicEvent {

    private final String theSelector;
    private final Map<String, String> theSessionProperties;
    /**
     * Server names and server ids are kept as two lists, and this class does not check that they
     * have the same length.
     */
    private final List<String> theServerNames;
    private final List<Long> theServerIds;

    /**
     * Constructor.
     *
     * @param selector the topic selector expression
     * @param sessionProperties the properties of the requesting session
     * @param serverNames the names of the servers the notification has passed through
     * @param serverIds the ids of the servers the notification has passed through
     */
    public MissingTopicEvent(String selector,
        Map<String, String> sessionProperties,
        List<String> serverNames,
        List<Long> serverIds) {
        // All four values are stored as given, with no null checks in this class.
        theSelector = selector;
        theSessionProperties = sessionProperties;
        theServerNames = serverNames;
        theServerIds = serverIds;
    }

    /**
     * @return the topic selector expression
     */
    public String getSelector() {
        return theSelector;
    }

    /**
     * @return the properties of the requesting session
     */
    public Map<String, String> getSessionProperties() {
        return theSessionProperties;
    }

    /**
     * @return the names of the servers the notification has passed through
     */
    public List<String> getServerNames() {
        return theServerNames;
    }

    /**
     * @return the ids of the servers the notification has passed through
     */
    public List<Long> getServerIds() {
        return theServerIds;
    }

    @Override
    public int hashCode() {
        // Covers all four fields, as equals does, so equal events hash equally.
        return Objects.hash(theSelector, theSessionProperties, theServerNames, theServerIds);
    }

    @Override
    public boolean equals(Object obj) {
        // Null and other types return false. The class is final, so equals is symmetric.
        if (!(obj instanceof MissingTopicEvent)) {
            return false;
        }
        final MissingTopicEvent other = (MissingTopicEvent) obj;
        // List comparison is order-sensitive, so the same servers listed in a different order make
        // unequal events.
        return Objects.equals(theSelector, other.theSelector) &&
            Objects.equals(theSessionProperties, other.theSessionProperties) &&
            Objects.equals(theServerNames, other.theServerNames) &&
            Objects.equals(theServerIds, other.theServerIds);
    }

    @Override
    public String toString() {
        return "MissingTopicEvent [" + theSelector + ", " + theSessionProperties + ", " + theServerNames + ", " + theServerIds + ']';
    }
}
