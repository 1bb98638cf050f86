package com.dortaria.diffusion.command.commands.control.subscription;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request to subscribe or unsubscribe a session to topics.
 */
@Immutable
public final class SubscriptionRequest {

    private final InternalSessionId theSessionId;
    private final String theSelector;

    /**
     * Constructor.
     *
     * @param sessionId the session id
     * @param selector the topic selector expression
     */
    public SubscriptionRequest(InternalSessionId sessionId, String selector) {
        // The session id and selector are stored as given, and neither is checked for null here.
        theSessionId = sessionId;
        theSelector = selector;
    }

    /**
     * @return the session id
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
        // Uses the same two fields as equals, so equal requests hash equally and can serve as map
        // keys.
        return Objects.hash(theSessionId, theSelector);
    }

    @Override
    public boolean equals(Object obj) {
        // Null fails instanceof and yields false. The class is final, so no subclass can break
        // symmetry.
        if (!(obj instanceof SubscriptionRequest)) {
            return false;
        }
        final SubscriptionRequest other = (SubscriptionRequest) obj;
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(theSelector, other.theSelector);
    }

    @Override
    public String toString() {
        return "SubscriptionRequest [" + theSessionId + ", " + theSelector + ']';
    }
}
