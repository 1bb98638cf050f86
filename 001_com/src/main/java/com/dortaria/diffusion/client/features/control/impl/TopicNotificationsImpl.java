package com.dortaria.diffusion.client.features.control.impl;

import com.dortaria.diffusion.client.features.control.topics.TopicNotifications;
import com.dortaria.diffusion.client.features.impl.AbstractFeature;
import com.dortaria.diffusion.client.internal.services.TopicNotificationListenerRegistration;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.Session;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TopicNotifications}: listeners are registered through the session's
 * {@link TopicNotificationListenerRegistration}.
 */
@Immutable
public final class TopicNotificationsImpl extends AbstractFeature implements TopicNotifications {

    /**
     * Every listener added through this feature goes through this one registration service.
     */
    private final TopicNotificationListenerRegistration registration;

    /**
     * Constructor.
     *
     * @param session the session feature implements
     * @param internalSession the internal session
     * @param registration registers listeners with the session
     */
    public TopicNotificationsImpl(
        Session session,
        InternalSession internalSession,
        TopicNotificationListenerRegistration registration) {
        super(session, internalSession);
        this.registration = registration;
    }

    @Override
    public CompletableFuture<NotificationRegistration> addListener(TopicNotificationListener listener) {
        // A null listener throws here, before anything is registered, so the caller gets the
        // exception directly rather than through the returned future.
        return registration.registerListener(Objects.requireNonNull(listener, "listener is null"));
    }
}
