package com.pridelia.gateway.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Register of the secret placeholders (values written as "$NAME") found in the application part
 * of service or sharedConfig configurations, by service name and then by field name.
 */
@ThreadSafe
public final class ConfigSecretsRegister implements Serializable {

    private static final long serialVersionUID = -3209712311520474640L;

    // Maps service name to (field name to secret holder), ex. kafka-1 -> (password -> $KAFKA_PASS)
    private final Map<String, Map<String, String>> secretConfigsMap = new ConcurrentHashMap<>();

    /**
     * Records that a field of a service holds a secret placeholder.
     *
     * @param serviceName the name of the service or sharedConfig
     * @param fieldName the name of the field
     * @param secretHolder the placeholder as written, ex. "$KAFKA_PASS"
     */
    public void addToSecretConfigsMap(String serviceName, String fieldName, String secretHolder) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent first adds for a service
        // share one inner map. A repeated field overwrites the earlier placeholder.
        secretConfigsMap.computeIfAbsent(serviceName, k -> new ConcurrentHashMap<>()).put(fieldName, secretHolder);
    }

    /**
     * @param serviceName the name of the service or sharedConfig
     * @return a snapshot of the placeholders of that service by field name, empty if none
     */
    public Map<String, String> getSecretConfigs(String serviceName) {
        final Map<String, String> secrets = secretConfigsMap.get(serviceName);
        // Copied, so callers hold a snapshot that later adds or removes do not alter.
        return secrets == null ? Collections.emptyMap() : Collections.unmodifiableMap(new HashMap<>(secrets));
    }

    /**
     * Forgets the placeholders of a service.
     *
     * @param serviceName the name of the service or sharedConfig
     */
    public void remove(String serviceName) {
        // Removing a name that was never added does nothing.
        secretConfigsMap.remove(serviceName);
    }
}
