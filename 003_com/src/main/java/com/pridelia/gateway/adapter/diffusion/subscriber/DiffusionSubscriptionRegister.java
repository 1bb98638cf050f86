package com.pridelia.gateway.adapter.diffusion.subscriber;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Register of active subscriptions for a particular Diffusion session.
 */
@ThreadSafe
public final class DiffusionSubscriptionRegister {

    /**
     * Both maps must be changed together: every selector in a service's set should also list that
     * service, which add keeps.
     */
    private final Map<String, Set<String>> subscribedSelectorToServicesMap = new HashMap<>();
    private final Map<String, Set<String>> serviceToSubscriptionsMap = new HashMap<>();

    /**
     * Adds a mapping between the given topicSelector and the given service name.
     * @param topicSelector The Diffusion topic selector to which the given service is subscribed to.
     * @param serviceName The service that is subscribed to the topic selector.
     */
    synchronized void add(final String topicSelector,
                          final String serviceName) {
        // Sets make a repeated add of the same pair a no-op, for example when resume resubscribes
        // a selector that is already registered.
        subscribedSelectorToServicesMap.computeIfAbsent(topicSelector, x -> new HashSet<>()).add(serviceName);
        serviceToSubscriptionsMap.computeIfAbsent(serviceName, x -> new HashSet<>()).add(topicSelector);
    }

    /**
     * Removes the mapping between the given topic selector and the given service name for this client cache.
     * Only removes this service for selection.
     * @param topicSelector The Diffusion topic selector to which the given client is subscribed to.
     * @param serviceName The service that is subscribed to the topic selector.
     */
    synchronized void removeServiceForSelector(final String topicSelector,
                                               final String serviceName) {
        final Set<String> services = subscribedSelectorToServicesMap.get(topicSelector);
        if (services == null) {
            return;
        }

        services.remove(serviceName);

        // Empty selector entries are dropped so that hasAtLeastOneOtherSubscriber and
        // hasSubscription see the selector as absent.
        if (services.isEmpty()) {
            subscribedSelectorToServicesMap.remove(topicSelector);
        }
    }

    /**
     * Removes the given subscription for the given service.
     */
    synchronized void removeSubscriptionForService(final String topicSelector, final String serviceName) {
        // Only the service-side map is changed here; the selector-side map still lists the service
        // until removeServiceForSelector is called.
        final Set<String> subscribedTopics = serviceToSubscriptionsMap.get(serviceName);
        if (subscribedTopics != null) {
            subscribedTopics.remove(topicSelector);
        }
    }

    /**
     * Checks whether the cache for this client contains at least one service other than
     * the given one that is subscribed to the given selector.
     * @param topicSelector The topic selector that the current service is subscribed to.
     * @param serviceNameToRemove The service that is subscribed to the selection.
     * @return True if there is another service in this client cache that is subscribed to the given
     * selection. False otherwise.
     */
    synchronized boolean hasAtLeastOneOtherSubscriber(final String topicSelector, final String serviceNameToRemove) {
        final Set<String> services = subscribedSelectorToServicesMap.get(topicSelector);
        // An unknown selector, or one held only by the given service, returns false, so the caller
        // unsubscribes it on the server.
        return services != null && services.stream().anyMatch(name -> !name.equals(serviceNameToRemove));
    }

    /**
     * Fetches a copy of all current subscriptions for the given service handler.
     *
     * @param serviceName of which the subscriptions are fetched.
     * @return a copy of current subscriptions with respect to the given service.
     */
    synchronized Set<String> getAllSubscriptions(final String serviceName) {
        final Set<String> subscriptions = serviceToSubscriptionsMap.get(serviceName);
        // A copy is returned so callers can iterate it while other calls change the register.
        return subscriptions == null ? Collections.emptySet() : new HashSet<>(subscriptions);
    }

    /**
     * Removes all traces of given service from this register.
     *
     * @param serviceName of the service to be removed.
     */
    synchronized void removeService(final String serviceName) {
        // Iterates a copy, because removeServiceForSelector changes the selector map while this
        // runs.
        getAllSubscriptions(serviceName)
                .forEach(topicSelector -> removeServiceForSelector(topicSelector, serviceName));
        serviceToSubscriptionsMap.remove(serviceName);
    }

    /**
     * Checks whether the given service is registered as subscribed to the given topic selector.
     *
     * @param topic which subscriptions are to be tested against.
     * @param serviceName to be tested if subscribed.
     * @return true if the given service is subscribed to the given topic selector
     */
    synchronized boolean hasSubscription(final String topic, final String serviceName) {
        // Synchronized like the other methods, so it reads the HashMap while holding the lock.
        final Set<String> subscribingServices = subscribedSelectorToServicesMap.get(topic);
        return subscribingServices != null && !subscribingServices.isEmpty() && subscribingServices.contains(serviceName);
    }
}
