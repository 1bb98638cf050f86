package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Propagation of a missing topic notification for a session.
 */
@Immutable
public final class MissingTopicPropagationRequest {

    private final InternalSessionId theSessionId;
    private final String theSelector;

    /**
     * Constructor.
     *
     * @param sessionId the requesting session
     * @param selector the topic selector expression
     */
    public MissingTopicPropagationRequest(InternalSessionId sessionId, String selector) {
        // Both values are stored as given, and nothing here checks for null.
        theSessionId = sessionId;
        theSelector = selector;
    }

    /**
     * @return the requesting session
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the topic selector expression
     */
    public String getSelector() {
        return theSelector;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, which keeps hashCode consistent with it.
        return Objects.hash(theSessionId, theSelector);
    }

    @Override
    public boolean equals(Object obj) {
        // Null fails instanceof and returns false. The final class keeps equals symmetric.
        if (!(obj instanceof MissingTopicPropagationRequest)) {
            return false;
        }
        final MissingTopicPropagationRequest other = (MissingTopicPropagationRequest) obj;
        // Objects.equals treats two null selectors, or two null session ids, as equal.
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(theSelector, other.theSelector);
    }

    @Override
    public String toString() {
        return "MissingTopicPropagationRequest [" + theSessionId + ", " + theSelector + ']';
    }
}
