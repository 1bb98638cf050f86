package com.pridelia.gateway.adapter.diffusion.mtn;

import com.pridelia.gateway.framework.MissingTopicNotification;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.Subscriber;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link MissingTopicNotificationHandler} which expects to receive
 * {@link MissingTopicNotification topic notifications} for selectors that
 * it should subscribe to.
 */
@NotThreadSafe
public final class MissingTopicsSubscriber implements MissingTopicNotificationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(MissingTopicsSubscriber.class);
    private final Subscriber subscriber;

    /**
     * Constructor.
     * @param subscriber The subscriber used to subscribe to the topic selector
     * from a missing topic notification
     */
    public MissingTopicsSubscriber(Subscriber subscriber) {
        this.subscriber = subscriber;
    }

    @Override
    public CompletableFuture<?> onMissingTopic(MissingTopicNotification missingTopicNotification) {
        // The notification's selector itself is subscribed to, not a configured one, so each
        // notification leads to its own subscribe call.
        final String topicToSubscribe = missingTopicNotification.getTopicSelector();
        LOG.info("Received Missing topic notification for '{}'. Subscribing to this topic selector", topicToSubscribe);
        // The returned future is the subscriber's own, so a failed subscription fails the caller's
        // future too.
        return subscriber.subscribe(topicToSubscribe);
    }
}
