package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.control.topics.TopicControl;

import java.util.concurrent.CompletableFuture;

/**
 * Registers missing topic handlers with the server.
 */
public interface MissingTopicHandlerRegistration {

    /**
     * @param selectorExpression the branch selector
     * @param handler the handler
     * @return the registration, once the server has accepted it
     */
    CompletableFuture<Registration> register(
        String selectorExpression,
        TopicControl.MissingTopicNotificationStream handler);

    /**
     * @param selectorString the branch selector
     * @param handler the handler
     */
    void register(String selectorString, TopicControl.MissingTopicHandler handler);
}
