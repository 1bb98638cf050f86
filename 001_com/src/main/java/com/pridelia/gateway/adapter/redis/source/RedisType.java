/*
 * Maps Redis type names to fetch strategies, one constant per type. Each constant sends the async
 * Lettuce command that reads a whole value of its type and reshapes the result. A missing key
 * comes back as null, and so do empty list, set, sorted set and hash results; the replicator
 * treats null as an absent key. getType resolves a type string to a constant through
 * toValidJavaEnumIdentifier, so "ReJSON-RL" becomes REJSON_RL, and caches each resolved string.
 */
package com.pridelia.gateway.adapter.redis.source;

import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.RedisFuture;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.codec.StringCodec;
import io.lettuce.core.output.ArrayOutput;
import io.lettuce.core.output.ValueOutput;
import io.lettuce.core.protocol.CommandArgs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Redis object types to replicate to Diffusion.
 */
@Immutable
public enum RedisType {
    /**
     * GET already yields null for a missing key, so the reply needs no mapping.
     */
    STRING {
        @Override
        public CompletableFuture<?> fetch(
                StatefulRedisConnection<String, String> redisConnection,
                String keyName) {
            return redisConnection.async()
                .get(keyName)
                .toCompletableFuture();
        }

    },
    /**
     * LRANGE from 0 to -1 reads the whole list; Redis answers a missing key with an empty list,
     * hence the mapping to null.
     */
    LIST {
        @Override
        public CompletableFuture<?> fetch(
                StatefulRedisConnection<String, String> redisConnection,
                String keyName) {
            return redisConnection.async()
                .lrange(keyName, 0, -1)
                .toCompletableFuture()
                .thenApply(list -> list.isEmpty() ? null : list);
        }

    },
    /**
     * SMEMBERS reads every member; an empty set means the key is missing and maps to null.
     */
    SET {
        @Override
        public CompletableFuture<?> fetch(
                StatefulRedisConnection<String, String> redisConnection,
                String keyName) {
            return redisConnection.async()
                .smembers(keyName)
                .toCompletableFuture()
                .thenApply(set -> set.isEmpty() ? null : set);
        }

    },
    /**
     * Each member becomes a pair of value and score in rank order, so member "a" with score 1.5
     * gives ["a", 1.5]; an empty result maps to null.
     */
    ZSET {
        @Override
        public CompletableFuture<?> fetch(
                StatefulRedisConnection<String, String> redisConnection,
                String keyName) {
            return redisConnection.async()
                .zrangeWithScores(keyName, 0, -1)
                .toCompletableFuture()
                .thenApply(scoredValues -> scoredValues.stream()
                    .map(scValue -> Arrays.asList(scValue.getValue(), scValue.getScore()))
                    .collect(Collectors.toList()))
                .thenApply(list -> list.isEmpty() ? null : list);
        }

    },
    /**
     * HGETALL reads every field; an empty map means the key is missing and maps to null.
     */
    HASH {
        @Override
        public CompletableFuture<?> fetch(
                StatefulRedisConnection<String, String> redisConnection,
                String keyName) {
            return redisConnection.async()
                .hgetall(keyName)
                .toCompletableFuture()
                .thenApply(hash -> hash.isEmpty() ? null : hash);
        }
    },
    /**
     * JSON.GET at the root path "." returns the document text, which is parsed here so that toJSON
     * passes it through without encoding it again; a null reply stays null.
     */
    REJSON_RL {
        @Override
        public CompletableFuture<?> fetch(
                StatefulRedisConnection<String, String> redisConnection,
                String keyName) {
            return jsonGet(redisConnection, keyName)
                .toCompletableFuture()
                .thenApply(s -> s == null
                    ? null
                    : Common.JSON_DATATYPE.fromJsonString(s));
        }

        private RedisFuture<String> jsonGet(
                StatefulRedisConnection<String, String> redisConnection,
                String key) {
            return redisConnection.async()
                .dispatch(Common.Keyword.JSON_GET, new ValueOutput(StringCodec.UTF8),
                    new CommandArgs(StringCodec.UTF8).addKey(key).add("."));
        }
    },
    /**
     * Time series key, read with TS.RANGE.
     */
    TSDB_TYPE {
        // "-" and "+" request the full time range. Each sample arrives as a two-element array and
        // is cast to a Long timestamp and a Double value. An empty series gives an empty list, not
        // null.
        @Override
        public CompletableFuture<?> fetch(
                StatefulRedisConnection<String, String> redisConnection,
                String keyName) {
            return tsRange(redisConnection, keyName, "-", "+")
                .toCompletableFuture()
                .thenApply(rangeResults -> {
                    LOG.debug("thenApply, rangeResults={}", rangeResults);
                    return rangeResults.stream()
                        .map(obj -> {
                            final List<Object> list = Common.castObject(obj, List.class);
                            // pairs of time and value
                            return Arrays.asList(
                                Common.castObject(list.get(0), Long.class),
                                Common.castObject(list.get(1), Double.class));
                        })
                        .collect(Collectors.toList());
                }).exceptionally(ex -> {

                    // exceptionally receives the wrapped failure, so the cause is inspected. A
                    // "key does not exist" error becomes null, making the key absent; other Redis
                    // errors are rethrown.
                    if (ex.getCause() instanceof RedisCommandExecutionException) {
                        final RedisCommandExecutionException redisExecException =
                                (RedisCommandExecutionException) ex.getCause();
                        if (redisExecException.getMessage().contains("the key does not exist")) {
                            return null;
                        } else {
                            throw (RedisCommandExecutionException) ex.getCause();
                        }
                    } else {
                        throw new CompletionException(ex);
                    }
                });


        }

        /**
         * Does the equivalent of:
         * TS.RANGE key from to
         */
        private RedisFuture<List<Object>> tsRange(
                StatefulRedisConnection<String, String> redisConnection,
                String key, String from, String to) {
            // The key comes first, then the start and end bounds, matching the argument order of
            // TS.RANGE.
            final CommandArgs<String, String> args =
                new CommandArgs<String, String>(StringCodec.UTF8)
                    .addKey(key).add(from).add(to);
            return redisConnection.async().dispatch(
                Common.Keyword.TS_RANGE, new ArrayOutput<String, String>(StringCodec.UTF8), args);
        }
    };

    private static final Logger LOG = LoggerFactory.getLogger(RedisType.class);

    public abstract CompletableFuture<?> fetch(
        StatefulRedisConnection<String, String> redisConnection, String keyName);

    /**
     * Cache of resolved type strings. computeIfAbsent stores nothing when valueOf throws, so an
     * unknown string is checked again on every call.
     */
    private static final Map<String, RedisType> TYPE_MAP = new ConcurrentHashMap<>(20);

    /**
     * Returns empty for a name with no matching constant instead of throwing; a null string still
     * throws NullPointerException from the map.
     */
    public static Optional<RedisType> getType(String redisTypeStr) {
        try {
            return Optional.of(TYPE_MAP.computeIfAbsent(
                redisTypeStr, typeStr -> RedisType.valueOf(toValidJavaEnumIdentifier(typeStr))));
        } catch (IllegalArgumentException ex) {
            return Optional.empty();
        }
    }

    /**
     * Converts a string to a format ready to be interpreted as an enum value
     * by replacing invalid identifier characters with an underscore and
     * upper-casing the remaining characters.
     */
    static String toValidJavaEnumIdentifier(String str) {
        // The output has the same length as the input. A character that cannot start or continue
        // an identifier becomes '_', so "1abc" gives "_ABC".
        final var builder = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            final char ch = str.charAt(i);
            if ((i == 0 && Character.isJavaIdentifierStart(ch))
                    || (i > 0 && Character.isJavaIdentifierPart(ch))) {
                builder.append(Character.toUpperCase(ch));
            } else {
                builder.append('_');
            }
        }
        return builder.toString();
    }
}
