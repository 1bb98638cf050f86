/*
 * Connects one gateway service to the Diffusion client. It subscribes selectors with the service's
 * value stream, records each outcome in the status register, and maintains the shared subscription
 * register. A selector several services use is unsubscribed at the server only by its last holder.
 * The public subscribe and unsubscribe refuse to act while the state handler reports PAUSED and
 * rewrap failures through mapException. subscribeAll and unsubscribeAll skip that check and replay
 * or drop every registered selector. setStateHandler and setValueStream must be called before any
 * subscribe, because these methods read both.
 */
package com.pridelia.gateway.services.sink;

import com.pridelia.gateway.client.DiffusionClient;
import com.pridelia.gateway.framework.ServiceState;
import com.pridelia.gateway.framework.StateHandler;
import com.pridelia.gateway.framework.Subscriber;
import com.pridelia.gateway.framework.exceptions.DiffusionClientException;
import com.pridelia.gateway.framework.exceptions.DiffusionSecurityException;
import com.pridelia.gateway.framework.exceptions.ServiceStateException;
import com.pridelia.gateway.status.DiffusionSubscriptionStatusRegister;
import com.pridelia.gateway.util.Util;
import com.dortaria.diffusion.client.session.PermissionsException;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribe to a topic selector provided by configuration with a value stream.
 */
@ThreadSafe
public final class DiffusionTopicSubscriber implements Subscriber {
    private static final Logger LOG = LoggerFactory.getLogger(DiffusionTopicSubscriber.class);

    private final DiffusionClient diffusionClient;
    private final DiffusionSubscriptionStatusRegister diffusionSubscriptionStatusRegister;
    private final DiffusionSubscriptionRegister diffusionSubscriptionRegister;
    private final String defaultTopicSelector;
    private final String serviceName;
    private final UUID serviceId;
    /**
     * Null until setValueStream is called; cleanup returns early while it is null.
     */
    @GuardedBy("this")
    private ValueStreamImpl<Object> valueStream;
    @GuardedBy("this")
    private StateHandler stateHandler;

    /**
     * Create an instance of {@link DiffusionTopicSubscriber}
     *
     * @param diffusionClient client used to subscribe to and unsubscribe from topic selectors
     * @param diffusionSubscriptionStatusRegister to register the status of topic subscriptions
     * @param diffusionSubscriptionRegister to register which Gateway service subscribes to which topic selector
     * @param defaultTopicSelector to subscribe to
     * @param serviceName to associate with the subscriptions
     * @param serviceId to associate with the subscriptions
     */
    public DiffusionTopicSubscriber(
        DiffusionClient diffusionClient,
        DiffusionSubscriptionStatusRegister diffusionSubscriptionStatusRegister,
        DiffusionSubscriptionRegister diffusionSubscriptionRegister,
        String defaultTopicSelector,
        String serviceName,
        UUID serviceId) {
        this.diffusionClient = diffusionClient;
        this.diffusionSubscriptionStatusRegister = diffusionSubscriptionStatusRegister;
        this.diffusionSubscriptionRegister = diffusionSubscriptionRegister;
        this.defaultTopicSelector = defaultTopicSelector;
        this.serviceName = serviceName;
        this.serviceId = serviceId;
    }

    public synchronized void setValueStream(ValueStreamImpl<Object> valueStream) {
        this.valueStream = valueStream;
    }

    public synchronized void setStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    @Override
    public CompletableFuture<?> subscribe() {
        // A blank selector is not an error: a completed future lets startup continue without
        // subscribing.
        if (Util.isBlank(defaultTopicSelector)) {
            LOG.info("Topic selector to subscribe to is not configured for service '{}'.", serviceName);
            return CompletableFuture.completedFuture(null);
        }
        return subscribe(defaultTopicSelector);
    }

    @Override
    public CompletableFuture<?> subscribe(String topicSelector) {
        // Only PAUSED is refused; any other state goes ahead. A null state handler would throw
        // here.
        var state = stateHandler.getState();
        if (ServiceState.PAUSED.equals(state)) {
           // ServiceStateException is neither a permissions nor a session-closed failure, so
           // mapException returns a CompletionException with message "Topic subscription failed"
           // and the state exception as cause.
           return Util.failedFuture(
                mapException(
                    new ServiceStateException(
                        state,
                        "Failed to subscribe to '" + topicSelector + "' as service[name=" + serviceName + ",id=" + serviceId + "] is not in active state"
                    ),
                    "Topic subscription failed"
                )
            );
        }

        return subscribeWithExceptionMapped(topicSelector);
    }

    @Override
    public CompletableFuture<?> unsubscribe(String topicSelector) {
        var state = stateHandler.getState();
        if (ServiceState.PAUSED.equals(state)) {
           return Util.failedFuture(
                mapException(
                    new ServiceStateException(
                        state,
                        "Failed to unsubscribe from '" + topicSelector + "' as service[name=" + serviceName + ",id=" + serviceId + "] is not in active state"
                    ),
                    "Topic unsubscription failed"
                )
            );
        }

        // A separate future lets the caller see the mapped exception instead of the client's raw
        // one.
        var resultCf = new CompletableFuture<>();
        internalUnsubscribe(topicSelector).handle((result, ex) -> {
            if (ex != null) {
                resultCf.completeExceptionally(
                    mapException(ex,
                            "Failed to unsubscribe from '" + topicSelector + "'"
                    )
                );
            } else {
                // Clearing both indexes makes this a lasting unsubscribe: the service forgets the
                // selector, so a later subscribeAll will not restore it.
                diffusionSubscriptionRegister.removeServiceForSelector(topicSelector, serviceName);
                diffusionSubscriptionRegister.removeSubscriptionForService(topicSelector, serviceName);
                resultCf.complete(null);
            }

            return null;
        });
        return resultCf;
    }

    @Override
    public String getConfiguredDiffusionTopicSelector() {
        return defaultTopicSelector;
    }

    /**
     * Subscribe to all Diffusion topic selectors registered for this instance of the service
     *
     * @return {@link CompletableFuture}({@code null})
     */
    public CompletableFuture<?> subscribeAll() {
        // Works on a copy of this service's selectors. allOf fails if any one subscription fails,
        // but every one is still attempted. With no selectors it completes at once.
        var subscriptionsCopy = diffusionSubscriptionRegister.getAllSubscriptions(serviceName);
        var subscriptionsCf = new ArrayList<CompletableFuture<?>>();
        subscriptionsCopy.forEach(topicSelector -> subscriptionsCf.add(internalSubscribe(topicSelector)));
        return CompletableFuture.allOf(subscriptionsCf.toArray(new CompletableFuture[0]));
    }

    /**
     * Un-subscribe from all Diffusion topic selectors registered for this instance of the service
     *
     * @return {@link CompletableFuture}({@code null})
     */
    public CompletableFuture<?> unsubscribeAll() {
        // Uses internalUnsubscribe, which clears only the forward index, so the service keeps its
        // selector list and subscribeAll after a resume can subscribe them again.
        var subscriptionsCopy = diffusionSubscriptionRegister.getAllSubscriptions(serviceName);
        var unSubscriptionsCf = new ArrayList<CompletableFuture<?>>();
        subscriptionsCopy.forEach(topicSelector -> unSubscriptionsCf.add(internalUnsubscribe(topicSelector)));
        return CompletableFuture.allOf(unSubscriptionsCf.toArray(new CompletableFuture[0]));
    }

    /**
     * When no value stream was ever set, the register entries for this service are left in place.
     */
    public synchronized void cleanup() {
        if (valueStream == null) {
            return;
        }
        diffusionClient.removeValueStream(valueStream);
        diffusionSubscriptionRegister.removeService(serviceName);
    }

    public List<Gateway.StatusItem> getSubscriptionStatuses() {
        return diffusionSubscriptionStatusRegister.getStatuses();
    }

    private CompletableFuture<?> internalSubscribe(String topicSelector) {
        CompletableFuture<?> subscribedCf;
        // The lock only makes this read of valueStream consistent with setValueStream; the
        // completion callbacks below run without it.
        synchronized (this) {
            subscribedCf = diffusionClient.subscribe(topicSelector, valueStream, Object.class);
        }

        return subscribedCf.whenComplete((result, ex) -> {
                if (ex != null) {
                    LOG.error("Failed to subscribe to {} topic selector in Diffusion", topicSelector, ex);
                    diffusionSubscriptionStatusRegister.registerError(
                        topicSelector,
                        "'" + serviceName + "' failed to subscribe to selector '" + topicSelector + "' due to: " + ex.getMessage()
                    );
                } else {
                    LOG.debug("Subscribed to the topic selector '{}' in Diffusion", topicSelector);
                    diffusionSubscriptionStatusRegister.registerSuccess(
                        topicSelector,
                        "'" + serviceName + "' subscribed to selector '" + topicSelector + "'"
                    );
                    // The prefix check runs before add, so a selector being registered for the
                    // first time is compared only with those registered before it.
                    if (diffusionSubscriptionRegister.hasAnotherSubscriptionWithSamePrefix(topicSelector)) {
                        LOG.warn(
                            "Another service is subscribed to a topic selector with the same prefix as '{}' for service '{}'. If either of these services is removed or paused, causing unsubscription from its topic selector, the other service may cease to receive updates.",
                            topicSelector,
                            serviceName
                        );
                    }
                    // Only successful subscriptions are registered, so failed selectors are
                    // neither replayed by subscribeAll nor counted as holders.
                    diffusionSubscriptionRegister.add(topicSelector, serviceName);
                }
            }
        );
    }

    private CompletableFuture<?> internalUnsubscribe(String topicSelector) {
        // When another service still holds the selector, the server subscription stays for its
        // sake. Only this service's forward entry is dropped, and the result is an immediate
        // success.
        if (diffusionSubscriptionRegister.hasAtLeastOneOtherSubscriber(topicSelector, serviceName)) {
            LOG.debug(
                "'{}' Diffusion topic selector is subscribed to by another service. Hence, it will not be unsubscribed from server",
                topicSelector
            );
            diffusionSubscriptionRegister.removeServiceForSelector(topicSelector, serviceName);
            return CompletableFuture.completedFuture(null);
        }

        LOG.debug("Unsubscribing topic selector: {}", topicSelector);
        // On failure the register is left unchanged and the error is recorded. whenComplete passes
        // the failure on to the returned future.
        return diffusionClient.unsubscribe(topicSelector).whenComplete((result, ex) -> {
            if (ex != null) {
                diffusionSubscriptionStatusRegister.registerError(
                    topicSelector,
                    "'" + serviceName + "' failed to unsubscribe selector '" + topicSelector + "' due to: " + ex.getMessage()
                );
            } else {
                diffusionSubscriptionRegister.removeServiceForSelector(topicSelector, serviceName);
                diffusionSubscriptionStatusRegister.registerSuccess(
                    topicSelector,
                    "'" + serviceName + "' unsubscribed selector '" + topicSelector + "'"
                );
            }
        });
    }

    private CompletableFuture<?> subscribeWithExceptionMapped(String topicSelector) {
        var resultCf = new CompletableFuture<>();
        internalSubscribe(topicSelector).whenComplete((result, ex) -> {
            if (ex != null) {
                resultCf.completeExceptionally(
                    mapException(
                        ex,
                        "Failed to subscribe to '" + topicSelector + "'"
                    )
                );
            } else {
                resultCf.complete(null);
            }
        });
        return resultCf;
    }

    /**
     * Unwraps one CompletionException level. Example: a CompletionException around a
     * PermissionsException becomes a CompletionException around a DiffusionSecurityException, with
     * the PermissionsException as its cause. Any other cause is wrapped directly with the message.
     */
    private Throwable mapException(Throwable ex, String message) {
        var cause = ex instanceof CompletionException ? ex.getCause() : ex;
        if (cause instanceof PermissionsException) {
            return new CompletionException(new DiffusionSecurityException(message, cause));
        }
        if (cause instanceof SessionClosedException) {
            return new CompletionException(new DiffusionClientException(message, cause));
        }
        return new CompletionException(message, cause);
    }
}
