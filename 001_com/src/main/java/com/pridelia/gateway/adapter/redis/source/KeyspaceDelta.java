/*
 * Collects the outcome of one Keyspace.processEvents call. Additions map each key to its type, and
 * a second add for the same key replaces the type. Subtractions keep keys in call order and may
 * repeat. The getters return the live mutable collections rather than copies.
 */
package com.pridelia.gateway.adapter.redis.source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class KeyspaceDelta {
    private final Map<String, RedisType> additions = new HashMap<>();
    private final List<String> subtractions = new ArrayList<>();

    public Map<String, RedisType> getAdditions() {
        return additions;
    }

    public List<String> getSubtractions() {
        return subtractions;
    }

    public void add(final String keyName, final RedisType type) {
        additions.put(keyName, type);
    }

    public void addAll(final Map<String, RedisType> keyTypeEntries) {
        additions.putAll(keyTypeEntries);
    }

    public void subtract(final String key) {
        subtractions.add(key);
    }

    @Override
    public String toString() {
        return String.format("KeyspaceDelta{additions=%s, subtractions=%s}", additions, subtractions);
    }
}
