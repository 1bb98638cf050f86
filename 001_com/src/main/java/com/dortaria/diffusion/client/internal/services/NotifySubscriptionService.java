package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.topics.info.TopicSpecificationInfo;

import net.jcip.annotations.Immutable;

/**
 * Passes the server's notification that the session has subscribed to a topic to topic routing.
 */
@Immutable
public final class NotifySubscriptionService implements CommandService<TopicSpecificationInfo, Void, InternalSession> {

    private final TopicRouting topicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting the topic routing of the session
     */
    public NotifySubscriptionService(TopicRouting topicRouting) {
        this.topicRouting = topicRouting;
    }

    @Override
    public void onRequest(InternalSession session, TopicSpecificationInfo info, ServiceCallback<Void> callback) {
        // Routing is updated before the response is sent, so the server's acknowledgement follows
        // the recorded subscription. If routing throws, no response is sent.
        topicRouting.notifySubscription(info.getTopicId(), info.getPath(), info.getSpecification());
        callback.respond(null);
    }
}
