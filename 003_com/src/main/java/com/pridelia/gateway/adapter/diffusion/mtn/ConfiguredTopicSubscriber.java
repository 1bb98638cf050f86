package com.pridelia.gateway.adapter.diffusion.mtn;

import com.pridelia.gateway.framework.MissingTopicNotification;
import com.pridelia.gateway.framework.MissingTopicNotificationHandler;
import com.pridelia.gateway.framework.Subscriber;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A handler for {@link MissingTopicNotification} that subscribes to the configured diffusion topic
 * selector when a missing topic notification is received, unless it has already subscribed
 * successfully.
 */
@ThreadSafe
public final class ConfiguredTopicSubscriber implements MissingTopicNotificationHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ConfiguredTopicSubscriber.class);

    private final String diffusionTopicSelector;
    private final Subscriber subscriber;

    @GuardedBy("this")
    private boolean subscribed;

    /**
     * Constructor.
     *
     * @param subscriber The {@link Subscriber} that will subscribe to the configured
     * diffusion topic selector.
     * @param configuredDiffusionTopicSelector The topic selector that this handler will
     * subscribe to when a missing topic notification is received.
     */
    public ConfiguredTopicSubscriber(
        Subscriber subscriber,
        String configuredDiffusionTopicSelector) {

        this.diffusionTopicSelector = configuredDiffusionTopicSelector;
        this.subscriber = subscriber;
    }

    @Override
    public synchronized CompletableFuture<?> onMissingTopic(MissingTopicNotification missingTopicNotification) {
        // Once a subscription has succeeded, later notifications complete at once without
        // subscribing again.
        if (subscribed) {
            return CompletableFuture.completedFuture(null);
        }
        LOG.info("Received Missing topic notification for {}. Hence subscribing to {}",
            missingTopicNotification.getTopicPath(), diffusionTopicSelector);
        // The flag is set only when the subscription completes without error, so a failed
        // subscribe is retried on the next notification. Notifications arriving while a subscribe
        // is still in flight also start a new subscribe.
        return subscriber.subscribe(diffusionTopicSelector)
            .whenComplete((res, ex) -> {
                if (ex == null) {
                    // The callback may run on another thread after this method has returned, so it
                    // must take the lock again to write the flag.
                    synchronized (this) {
                        subscribed = true;
                    }
                }
            });
    }

    /**
     * Synchronized so that readers see the value written by the completion callback.
     */
    synchronized boolean isSubscribed() {
        return subscribed;
    }
}
