package com.dortaria.diffusion.conversation;

import static java.util.Objects.requireNonNull;

/**
 * Base for response handlers that expect responses of a single type.
 *
 * @param <T> the response type
 */
public abstract class AbstractResponseHandler<T> implements ResponseHandler {

    /**
     * Used to cast every response. The constructor guarantees it is non-null.
     */
    private final Class<T> responseType;

    /**
     * Constructor.
     *
     * @param responseType the type of responses expected
     */
    protected AbstractResponseHandler(Class<T> responseType) {
        // Failing at construction reports a missing type at once rather than on the first
        // response.
        this.responseType = requireNonNull(responseType);
    }

    /**
     * Casts the response to the expected type and passes it to
     * {@link #onTypedResponse}. A response of another type throws
     * {@link ClassCastException}, which ends the conversation.
     */
    @Override
    public final boolean onResponse(ConversationId id, Object response) {
        // Class.cast passes null through, so a null response reaches onTypedResponse as null. The
        // method is final so subclasses cannot skip the cast.
        return onTypedResponse(id, responseType.cast(response));
    }

    /**
     * Called with each response of the conversation.
     *
     * @param id the conversation id
     * @param response the response
     * @return true if the conversation is complete, false to keep it open
     */
    public abstract boolean onTypedResponse(ConversationId id, T response);
}
