/*
 * Keeps a map from key name to Redis type and updates it from batches of keyspace notifications,
 * returning a KeyspaceDelta that lists what was added and removed. processEvents walks each batch
 * from newest to oldest and keeps only the latest event per key. An event whose command implies a
 * type updates the map directly, and a subtractive generic event removes the key. Additive generic
 * events are collected and then resolved by gatherKeyTypes with one pipelined TYPE round trip. The
 * map is mutated in place without locking, so calls must not overlap.
 */
package com.pridelia.gateway.adapter.redis.source;

import static com.pridelia.gateway.adapter.redis.source.Common.EVENTS_TO_TYPES;
import static com.pridelia.gateway.adapter.redis.source.Common.GENERIC_EVENTS;
import static com.pridelia.gateway.adapter.redis.source.Common.distinctByKey;
import static com.pridelia.gateway.adapter.redis.source.Common.reversedStream;

import com.pridelia.gateway.adapter.redis.source.Common.EventEffect;

import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.async.RedisAsyncCommands;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public final class Keyspace {
    private static final Logger LOG = LoggerFactory.getLogger(Keyspace.class);
    /**
     * Stored as passed, without a copy, and mutated by processEvents; getPairs hands out a
     * read-only view that reflects these later changes.
     */
    private final Map<String, RedisType> pairs;

    Keyspace(final Map<String, RedisType> pairs) {
        this.pairs = pairs;
    }

    public Map<String, RedisType> getPairs() {
        return Collections.unmodifiableMap(pairs);
    }

    /*
     * This method processes a list of notify-keyspace-events, updates the known keys and returns the resulting changes.
     */

    public KeyspaceDelta processEvents(
        final List<KeyspaceEvent> events,
        final StatefulRedisConnection<String, String> redisConnection) {

        final KeyspaceDelta result = new KeyspaceDelta();
        final List<String> untypedKeys = new ArrayList<>();

        // Reversing before de-duplicating keeps only the newest event for each key; for a batch
        // [set k, del k] the del is seen first, so k is removed and the earlier set is ignored.
        // distinctByKey's seen-map is created per call, so nothing carries over between batches.
        reversedStream(events)
            .filter(distinctByKey(KeyspaceEvent::getKey)) // If a doc was 'del'ed, we don't care if it had previous events
            .forEach(ev -> {
                final String event = ev.getEvent();

                if (EVENTS_TO_TYPES.containsKey(event)) {
                    final String keyName = ev.getKey();
                    final RedisType type = EVENTS_TO_TYPES.get(ev.getEvent());
                    // The known map and the delta are updated together, so the delta mirrors
                    // exactly what changed in pairs.
                    pairs.put(keyName, type);

                    result.add(keyName, type);
                } else if (GENERIC_EVENTS.containsKey(event)) {
                    if (GENERIC_EVENTS.get(event) == EventEffect.ADDITIVE) {
                        untypedKeys.add(ev.getKey());
                    } else {
                        // A key with no entry is still reported in the delta's subtractions.
                        pairs.remove(ev.getKey());
                        result.subtract(ev.getKey());
                    }
                } else {
                    LOG.warn("Received unexpected event: {}", ev);
                }
            });

        // Untyped keys are resolved after the loop, so all of them go to Redis in one pipelined
        // batch rather than one request per event.
        if (!untypedKeys.isEmpty()) {
            // Keys whose TYPE reply does not map to a RedisType are dropped by gatherKeyTypes, so
            // they are left out of both pairs and the delta.
            final Map<String, RedisType> rescannedTypes = gatherKeyTypes(redisConnection, untypedKeys);
            pairs.putAll(rescannedTypes);
            result.addAll(rescannedTypes);
        }

        return result;
    }

    /*
     * Go through list of keys and return current types from Redis
     */

    static Map<String, RedisType> gatherKeyTypes(
        final StatefulRedisConnection<String, String> redisConnection,
        final List<String> keyNames) {

        try {
            // With auto-flush off, the TYPE commands are only queued; the single flushCommands
            // call sends them together. The finally block turns auto-flush back on even if a join
            // throws.
            redisConnection.setAutoFlushCommands(false);
            final RedisAsyncCommands<String, String> asyncCommands = redisConnection.async();

            // Collectors.toMap throws on duplicate keys; the list built by processEvents already
            // holds one entry per key because of distinctByKey.
            final Map<String, CompletableFuture<String>> typePipeline =
                keyNames.stream().collect(
                    Collectors.toMap(
                        Function.identity(),
                        keyName -> asyncCommands.type(keyName).toCompletableFuture()
                    ));

            redisConnection.flushCommands();

            return typePipeline.entrySet().stream()
                .map(entry -> {
                    // join blocks until the reply arrives; a failed command surfaces as a
                    // CompletionException out of this method.
                    final Optional<RedisType> redisType = RedisType.getType(entry.getValue().join());
                    return redisType.map(type -> new AbstractMap.SimpleEntry<>(entry.getKey(), type)).orElse(null);
                })
                .filter(Objects::nonNull)
                .collect(
                    Collectors.toMap(
                        AbstractMap.SimpleEntry::getKey,
                        AbstractMap.SimpleEntry::getValue));
        } finally {
            redisConnection.setAutoFlushCommands(true);
        }
    }
}
