/*
 * Subscribes remotely to one fixed selector, given at construction, when a missing topic
 * notification arrives, until one subscribe succeeds. The notification's selector is only logged;
 * a failed subscribe leaves the handler to try again on the next notification.
 */
package com.pridelia.gateway.adapter.diffusion.mtn;

import com.pridelia.gateway.adapter.diffusion.subscriber.DiffusionSubscriber;
import com.pridelia.gateway.framework.MissingTopicNotification;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler for {@link MissingTopicNotification} that subscribes remotely to the configured
 * diffusion topic selector when a missing topic notification is received, unless it has
 * already subscribed successfully.
 */
@ThreadSafe
public final class RemoteStaticTopicSubscriber implements MissingTopicNotificationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(RemoteStaticTopicSubscriber.class);

    private final String diffusionTopicSelector;
    private final DiffusionSubscriber diffusionSubscriber;

    /**
     * Set only after a successful subscribe, and only while holding this object's monitor.
     */
    private boolean subscribed;

    public RemoteStaticTopicSubscriber(
        String diffusionTopicSelector,
        DiffusionSubscriber diffusionSubscriber) {

        this.diffusionTopicSelector = diffusionTopicSelector;
        this.diffusionSubscriber = diffusionSubscriber;
    }

    @Override
    public synchronized CompletableFuture<?> onMissingTopic(
        MissingTopicNotification missingTopicNotification) {

        // Notifications that arrive while the first subscribe is still pending find the flag
        // unset, so each of them issues another subscribe.
        if (subscribed) {
            return CompletableFuture.completedFuture(null);
        }
        LOG.info("Received Missing topic notification for {}. Hence subscribing to {}",
            missingTopicNotification.getTopicSelector(), diffusionTopicSelector);
        return diffusionSubscriber.subscribe(diffusionTopicSelector)
            .whenComplete((res, ex) -> {
                if (ex == null) {
                    // Inside the lambda, this is the enclosing subscriber, so the callback takes
                    // the same monitor as onMissingTopic, even when it runs later on another
                    // thread.
                    synchronized (this) {
                        subscribed = true;
                    }
                }
            });
    }
}
