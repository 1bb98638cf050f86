/*
 * Keeps two indexes under the instance monitor: which services hold each topic selector, and which
 * selectors each service holds. The subscriber adds an entry only after a server subscription
 * succeeds, asks whether another service still needs a selector before unsubscribing at the
 * server, and drops a whole service on cleanup. The forward map loses a selector key as soon as
 * its set empties. The reverse map keeps a service's set, even when empty, until removeService.
 */
package com.pridelia.gateway.services.sink;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.TopicSelectors;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.ThreadSafe;

/**
 * Keep the track of which services are subscribed to Diffusion topic selectors.
 */
@ThreadSafe
public final class DiffusionSubscriptionRegister {

    private static final TopicSelectors TOPIC_SELECTORS = Diffusion.topicSelectors();
    /**
     * Forward index from selector to the service names holding it; keys whose set becomes empty
     * are removed in removeServiceForSelector.
     */
    private final Map<String, Set<String>> subscribedSelectorToServicesMap = new HashMap<>();
    /**
     * Reverse index from service name to its selectors; removeSubscriptionForService shrinks a set
     * but never drops the key.
     */
    private final Map<String, Set<String>> serviceToSubscriptionsMap = new HashMap<>();

    /**
     * Both sides are sets, so repeating the same pair changes nothing.
     */
    synchronized void add(String topicSelector, String serviceName) {
        subscribedSelectorToServicesMap.computeIfAbsent(topicSelector, x -> new HashSet<>())
            .add(serviceName);
        serviceToSubscriptionsMap.computeIfAbsent(serviceName, x -> new HashSet<>())
            .add(topicSelector);
    }

    /**
     * Updates only the forward index; the service still lists the selector, so subscribeAll would
     * subscribe it again unless removeSubscriptionForService is also called.
     */
    synchronized void removeServiceForSelector(String topicSelector, String serviceName) {

        var services = subscribedSelectorToServicesMap.get(topicSelector);
        if (services == null) {
            return;
        }
        services.remove(serviceName);
        if (services.isEmpty()) {
            subscribedSelectorToServicesMap.remove(topicSelector);
        }
    }

    synchronized void removeSubscriptionForService(String topicSelector, String serviceName) {
        var subscribedTopics = serviceToSubscriptionsMap.get(serviceName);

        if (subscribedTopics != null) {
            subscribedTopics.remove(topicSelector);
        }
    }

    /**
     * Example: if "a" is held by {"s1","s2"}, asking with "s1" gives true; if held by {"s1"} only,
     * false; an unknown selector also gives false.
     */
    synchronized boolean hasAtLeastOneOtherSubscriber(String topicSelector, String serviceName) {
        var services = subscribedSelectorToServicesMap.get(topicSelector);
        return services != null && services.stream().anyMatch(name -> !name.equals(serviceName));
    }

    /**
     * Returns a copy, so callers can iterate while this register is being changed.
     */
    synchronized Set<String> getAllSubscriptions(String serviceName) {
        var subscriptions = serviceToSubscriptionsMap.get(serviceName);
        return subscriptions == null ? Collections.emptySet() : new HashSet<>(subscriptions);
    }

    /**
     * The monitor is reentrant, so the nested synchronized calls run under the lock already held.
     */
    synchronized void removeService(String serviceName) {
        getAllSubscriptions(serviceName).forEach(topicSelector -> removeServiceForSelector(topicSelector, serviceName));
        serviceToSubscriptionsMap.remove(serviceName);
    }

    /**
     * Parses every registered selector on each call and compares path prefixes only. A selector
     * already registered under this exact string also matches, whichever service holds it.
     */
    synchronized boolean hasAnotherSubscriptionWithSamePrefix(String topic) {
        final String topicPrefix = TOPIC_SELECTORS.parse(topic).getPathPrefix();
        return subscribedSelectorToServicesMap
            .keySet()
            .stream()
            .map(TOPIC_SELECTORS::parse)
            .map(TopicSelector::getPathPrefix)
            .anyMatch(topicPrefix::equals);
    }

    /**
     * Synchronized like the other accessors, so it reads the HashMap while holding the
     * monitor.
     */
    synchronized boolean hasSubscription(String topic, String serviceName) {
        // Exact string lookup of the selector; unlike the prefix check, no parsing is done.
        var subscribingServices = subscribedSelectorToServicesMap.get(topic);
        return subscribingServices != null
            && !subscribingServices.isEmpty()
            && subscribingServices.contains(serviceName);
    }
}
