package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.framework.Subscriber;

import java.util.concurrent.ExecutorService;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Facilitate un-subscribing from topic selectors when the subscription data is no longer being
 * processed.
 */
@ThreadSafe
public final class AutoUnsubscriber {
    private static final Logger LOG = LoggerFactory.getLogger(AutoUnsubscriber.class);

    private final Subscriber subscriber;
    private final ExecutorService executorService;

    /**
     * Create instance of {@link AutoUnsubscriber}.
     *
     * @param subscriber {@link Subscriber} used to un-subscribe from topic selectors
     * @param executorService service to delegate and process topic un-subscription
     */
    public AutoUnsubscriber(Subscriber subscriber, ExecutorService executorService) {
        this.subscriber = subscriber;
        this.executorService = executorService;
    }

    /**
     * Un-subscribe from the Diffusion topic selector.
     *
     * @param topic topic selector to un-subscribe from
     */
    public void unsubscribe(String topic) {
        // un-subscription is performed asynchronously on the executor
        executorService.submit(() -> {
            // Runs on the executor thread, and the returned future is not chained back to the
            // caller, so failures can only surface through the debug log below.
            subscriber.unsubscribe(topic)
                .whenComplete((result, ex) -> {
                    // A failed unsubscription is logged and otherwise dropped; the caller is never
                    // told.
                    if (ex != null) {
                        LOG.debug("Failed to unsubscribe from '{}' topic", topic);
                    }
                });
        });
    }
}
