package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.commands.control.AbstractContextInjectable;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A response from one session to a request message sent to a session filter: either the response or the reason it failed.
 */
@Immutable
public final class FilterResponse extends AbstractContextInjectable {

    private final InternalSessionId theSessionId;
    private final MessagingResponse theResponse;
    /**
     * The serialiser treats a non-null error reason as failure and drops the response in that
     * case. A value with both set does not survive a round trip.
     */
    private final ErrorReason theErrorReason;

    /**
     * Constructor.
     *
     * @param context the conversation id
     * @param sessionId the responding session
     * @param response the response, or null if the request failed
     * @param errorReason the reason for failure, or null if the request succeeded
     */
    public FilterResponse(ConversationId context,
        InternalSessionId sessionId,
        MessagingResponse response,
        ErrorReason errorReason) {
        // The conversation id is held by the superclass, and equals and hashCode include it
        // through super.
        super(context);
        theSessionId = sessionId;
        theResponse = response;
        theErrorReason = errorReason;
    }

    /**
     * @return the responding session
     */
    public InternalSessionId getSessionId() {
        return theSessionId;
    }

    /**
     * @return the response, or null if the request failed
     */
    public MessagingResponse getResponse() {
        return theResponse;
    }

    /**
     * @return the reason for failure, or null if the request succeeded
     */
    public ErrorReason getErrorReason() {
        return theErrorReason;
    }

    @Override
    public int hashCode() {
        // Combines the superclass hash with this class's fields, so the context takes part in the
        // hash.
        return 31 * super.hashCode() + Objects.hash(theSessionId, theResponse, theErrorReason);
    }

    @Override
    public boolean equals(Object obj) {
        // The cast below is reached only when super.equals returns true.
        if (!super.equals(obj)) {
            return false;
        }
        final FilterResponse other = (FilterResponse) obj;
        return Objects.equals(theSessionId, other.theSessionId) &&
            Objects.equals(theResponse, other.theResponse) &&
            Objects.equals(theErrorReason, other.theErrorReason);
    }

    @Override
    public String toString() {
        return "FilterResponse [" + theSessionId + ", " + theResponse + ", " + theErrorReason + ", " + getContextUnchecked() + ']';
    }
}
