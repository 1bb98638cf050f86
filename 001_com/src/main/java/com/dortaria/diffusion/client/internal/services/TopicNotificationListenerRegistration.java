package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;

import java.util.concurrent.CompletableFuture;

/**
 * Registers topic notification listeners with the server.
 */
public interface TopicNotificationListenerRegistration {

    /**
     * @param listener the listener
     * @return the registration, once the server has accepted it
     */
    CompletableFuture<TopicNotifications.NotificationRegistration> registerListener(
        TopicNotifications.TopicNotificationListener listener);
}
