/*
 * Records two separate mappings from a simple-config field name to a secret holder: one for a
 * field bound to a whole holder, one for a field bound to a key inside a holder. Both live in
 * concurrent maps, so callers on any thread may add and read. Getters return read-only copies
 * taken at call time, so later additions never show through them.
 */
package com.pridelia.gateway.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

/**
 * Register of simpleConfig and secretHolder.
 */
@ThreadSafe
public final class SimpleConfigSecretsRegister implements Serializable {

    private static final long serialVersionUID = 8316124386909405285L;

    // Maps simpleConfigField to secretHolder. ex. foo -> ${credentials}
    private final Map<String, String> simpleConfigSecretsMap = new ConcurrentHashMap<>();

    // Maps simpleConfigField to secretHolder.mapKey. ex. bar -> ${credentials}.password
    private final Map<String, String> mappedConfigSecretsMap = new ConcurrentHashMap<>();

    /**
     * Adding a field name that is already present replaces its earlier holder; a null name or
     * holder makes ConcurrentHashMap throw NullPointerException.
     */
    public void addToSimpleConfigSecretsMap(final String fieldName, final String secretHolder) {
        simpleConfigSecretsMap.put(fieldName, secretHolder);
    }

    public Map<String, String> getSimpleConfigSecretsMap() {
        return Collections.unmodifiableMap(new HashMap<>(simpleConfigSecretsMap));
    }

    public void addToPropertiesSecretMap(final String fieldName, final String secretHolder) {
        mappedConfigSecretsMap.put(fieldName, secretHolder);
    }

    public Map<String, String> getMappedConfigSecretsMap() {
        return Collections.unmodifiableMap(new HashMap<>(mappedConfigSecretsMap));
    }
}
