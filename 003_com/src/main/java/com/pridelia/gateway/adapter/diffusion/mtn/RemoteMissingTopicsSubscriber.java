package com.pridelia.gateway.adapter.diffusion.mtn;

import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriber;
import com.pridelia.gateway.framework.MissingTopicNotification;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link MissingTopicNotificationHandler} which expects to receive
 * {@link MissingTopicNotification topic notifications} for paths (not selectors) that
 * it should subscribe to remotely.
 */
@NotThreadSafe
public final class RemoteMissingTopicsSubscriber implements MissingTopicNotificationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteMissingTopicsSubscriber.class);
    private final DiffusionSubscriber diffusionSubscriber;

    /**
     * Constructor.
     * @param diffusionSubscriber The subscriber used to subscribe to the topic
     * from a missing topic notification remotely
     */
    public RemoteMissingTopicsSubscriber(DiffusionSubscriber diffusionSubscriber) {
        this.diffusionSubscriber = diffusionSubscriber;
    }

    @Override
    public CompletableFuture<?> onMissingTopic(MissingTopicNotification missingTopicNotification) {
        // The selector string is passed to the subscriber as a topic path.
        final String topicToSubscribe = missingTopicNotification.getTopicSelector();
        LOG.info("Received Missing topic notification for '{}'. Subscribing to this topic path", topicToSubscribe);
        return diffusionSubscriber.subscribe(topicToSubscribe);
    }
}
