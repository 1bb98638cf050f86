package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.UnsubscriptionNotification;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * Passes the server's notification that the session has been unsubscribed from a topic to topic
 * routing.
 */
@Immutable
public final class NotifyUnsubscriptionService
    implements CommandService<UnsubscriptionNotification, Void, InternalSession> {

    private final TopicRouting topicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting the topic routing of the session
     */
    public NotifyUnsubscriptionService(TopicRouting topicRouting) {
        this.topicRouting = topicRouting;
    }

    @Override
    public void onRequest(
        InternalSession session,
        UnsubscriptionNotification notification,
        ServiceCallback<Void> callback) {
        // The reason is passed through unchanged. Routing is updated before the response, so if it
        // throws, the server gets no acknowledgement.
        topicRouting.notifyUnsubscription(notification.getTopicId(), notification.getReason());
        callback.respond(null);
    }
}
