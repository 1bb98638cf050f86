package com.pridelia.gateway.adapter.diffusion.subscriber;

import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.framework.ServiceHandler;
import com.pridelia.gateway.framework.StateHandler;
import com.dortaria.diffusion.client.features.Topics;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribing to Diffusion topics.
 */
@NotThreadSafe
public final class DiffusionSubscriberImpl implements DiffusionSubscriber {

    private static final Logger LOG = LoggerFactory.getLogger(DiffusionSubscriberImpl.class);
    private final DiffusionClient diffusionClient;
    private final StateHandler stateHandler;
    private final DiffusionSubscriptionRegister diffusionSubscriptionRegister;
    private final String serviceName;
    private Topics.ValueStream<Object> valueStream;

    /**
     * Constructor.
     *
     * @param stateHandler  used to report status changes to the service state handler
     * @param diffusionClient on which to subscribe to topics
     * @param diffusionSubscriptionRegister to keep track of subscriptions
     * @param serviceName of this subscriber
     */
    public DiffusionSubscriberImpl(final StateHandler stateHandler,
                                   final DiffusionClient diffusionClient,
                                   final DiffusionSubscriptionRegister diffusionSubscriptionRegister,
                                   final String serviceName) {
        this.stateHandler = stateHandler;
        this.diffusionClient = diffusionClient;
        this.diffusionSubscriptionRegister = diffusionSubscriptionRegister;
        this.serviceName = serviceName;
    }

    @Override
    public void setValueStream(final Topics.ValueStream<Object> messageObserver) {
        this.valueStream = messageObserver;
    }

    /**
     * Subscribes to the given Diffusion topic selector.
     *
     * The failure or success of the subscription attempt is reported to the
     * current state handler in the form of a status update.
     *
     * Once the topic selector subscription is acknowledged in the response, it
     * is added to the subscription register under this service's name.
     */
    @Override
    public CompletableFuture<?> subscribe(final String topicSelector) {
        // The current value stream is captured at call time, so setValueStream must be called
        // before subscribe or resume for messages to reach the intended observer.
        return diffusionClient.subscribe(topicSelector, valueStream, Object.class)
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        LOG.error("Failed to subscribe to {} topic selector in the remote Diffusion server", topicSelector, ex);
                        stateHandler.reportStatus(
                                StateHandler.Status.AMBER,
                                "Remote Diffusion topic subscription",
                                "Failed to subscribe to selector '" + topicSelector + "' due to: " + ex.getMessage());
                    } else {
                        stateHandler.reportStatus(
                                StateHandler.Status.GREEN,
                                "Remote Diffusion topic subscription",
                                "Subscribed to selector '" + topicSelector + "'");
                        // The selector is registered only on success, so a failed subscription is
                        // not replayed by resume or unsubscribed by pause.
                        diffusionSubscriptionRegister.add(topicSelector, serviceName);
                        LOG.debug("Subscribed to topic selector '{}' in the remote Diffusion server", topicSelector);
                    }
                });
    }

    /**
     * Initiates pausing of all existing subscriptions.
     *
     * @param reason the reason why the subscriptions are being paused
     */
    @Override
    public CompletableFuture<?> pause(ServiceHandler.PauseReason reason) {
        // An application error leaves every subscription in place and completes at once, so
        // subscriptions are kept through that pause.
        if (ServiceHandler.PauseReason.APPLICATION_ERROR.equals(reason)) {
            return CompletableFuture.completedFuture(null);
        }
        // Works on a copy of the register's selectors, so unsubscribe may change the register
        // while this stream runs. With no selectors, allOf completes immediately.
        final CompletableFuture<?>[] unSubscriptionsCfs = diffusionSubscriptionRegister.getAllSubscriptions(serviceName)
                .stream()
                .map(this::unsubscribe)
                .toArray(CompletableFuture<?>[]::new);
        return CompletableFuture.allOf(unSubscriptionsCfs);
    }

    /**
     * Initiates resuming of all existing subscriptions.
     *
     * @param resumeReason the reason why the subscriptions are being resumed
     */
    @Override
    public CompletableFuture<?> resume(final ServiceHandler.ResumeReason resumeReason) {
        // Resubscribes to every selector still registered for this service. A selector that is
        // already registered is added again, and the register's sets absorb the duplicate.
        return CompletableFuture.allOf(
                diffusionSubscriptionRegister.getAllSubscriptions(serviceName)
                        .stream()
                        .map(this::subscribe)
                        .toArray(CompletableFuture<?>[]::new)
        );
    }

    /**
     * Unsubscribes all existing subscriptions.
     */
    @Override
    public CompletableFuture<?> cleanup() {
        final CompletableFuture<?> cleanUpCf = new CompletableFuture<>();
        // Runs whether or not the unsubscriptions fail, so the register and value stream are
        // always released and the returned future always completes normally.
        pause(ServiceHandler.PauseReason.REQUESTED).whenComplete((res, ex) -> {
            // Must follow the unsubscriptions, because unsubscribe consults the register to decide
            // whether another service still needs each selector. Removing the stream throws when no
            // session was ever opened, so completion must not depend on it.
            try {
                diffusionSubscriptionRegister.removeService(serviceName);
                diffusionClient.removeValueStream(valueStream);
            } finally {
                cleanUpCf.complete(null);
            }
        });
        return cleanUpCf;
    }

    /**
     * Unsubscribes from the given Diffusion topic selector. Only unsubscribes from the topic
     * selector if no other serviceHandler is subscribed to it. The failure or success of the unsubscription
     * attempt is reported to the current state handler in the form of a status update.
     */
    CompletableFuture<?> unsubscribe(final String topicSelector) {
        // A selector shared with another service stays subscribed on the server; only this
        // service's entry is dropped, so the other service keeps receiving messages.
        if (diffusionSubscriptionRegister.hasAtLeastOneOtherSubscriber(topicSelector, serviceName)) {
            LOG.debug("'{}' Diffusion topic selector is subscribed to by another service. Hence, it will not be unsubscribed from server",
                    topicSelector);
            diffusionSubscriptionRegister.removeServiceForSelector(topicSelector, serviceName);
            return CompletableFuture.completedFuture(null);
        }

        LOG.debug("Unsubscribing topic selector: {}", topicSelector);
        return diffusionClient.unsubscribe(topicSelector)
                .whenComplete((result, ex) -> {
                    if (ex != null) {
                        stateHandler.reportStatus(
                                StateHandler.Status.AMBER,
                                "Remote Diffusion topic un-subscription",
                                "'" + serviceName + "' failed to unsubscribe selector '" + topicSelector + "' due to: " + ex.getMessage());
                    } else {
                        // On failure the selector stays mapped to this service, so a later pause
                        // or cleanup can try again.
                        diffusionSubscriptionRegister.removeServiceForSelector(topicSelector, serviceName);
                        stateHandler.reportStatus(
                                StateHandler.Status.GREEN,
                                "Remote Diffusion topic un-subscription",
                                "'" + serviceName + "' unsubscribed selector '" + topicSelector + "'");
                    }
                });
    }
}
