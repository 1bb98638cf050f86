package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Notification to a missing topic handler that a session selected missing topics.
 */
@Immutable
public final class MissingTopicRequest extends AbstractContextInjectable {

    private final String theSelector;
    private final Map<String, String> theSessionProperties;
    /**
     * Only server names are carried here, unlike MissingTopicEvent, which also carries server ids.
     */
    private final List<String> theServers;

    /**
     * Constructor.
     *
     * @param context the conversation id
     * @param selector the topic selector expression
     * @param sessionProperties the properties of the requesting session
     * @param servers the names of the servers the notification has passed through
     */
    public MissingTopicRequest(ConversationId context,
        String selector,
        Map<String, String> sessionProperties,
        List<String> servers) {
        // The conversation id is passed to the superclass, which holds it.
        super(context);
        theSelector = selector;
        theSessionProperties = sessionProperties;
        theServers = servers;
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
    public List<String> getServers() {
        return theServers;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with this class's three fields, mirroring equals.
        return 31 * super.hashCode() + Objects.hash(theSelector, theSessionProperties, theServers);
    }

    @Override
    public boolean equals(Object obj) {
        // The cast below relies on super.equals returning false for anything that is not a
        // MissingTopicRequest. Otherwise the cast would throw ClassCastException.
        if (!super.equals(obj)) {
            return false;
        }
        final MissingTopicRequest other = (MissingTopicRequest) obj;
        return Objects.equals(theSelector, other.theSelector) &&
            Objects.equals(theSessionProperties, other.theSessionProperties) &&
            Objects.equals(theServers, other.theServers);
    }

    @Override
    public String toString() {
        return "MissingTopicRequest [" + theSelector + ", " + theSessionProperties + ", " + theServers + ", " + getContextUnchecked() + ']';
    }
}
