package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.RegisteredHandler;
import com.dortaria.diffusion.conversation.ConversationId;

/**
 * A handler registration that lives in a conversation of the session.
 */
@SuppressWarnings("deprecation")
public interface InternalRegistration extends Registration, RegisteredHandler {

    /**
     * @return the conversation of the registration
     */
    ConversationId getConversationId();
}
