package com.pridelia.gateway.adapter.redis.source;

import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.datatype.json.JSONDataType;

import io.lettuce.core.protocol.ProtocolKeyword;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions and data structures
 */
@ThreadSafe
public final class Common {
    private static final Logger LOG = LoggerFactory.getLogger(Common.class);

    /**
     * Diffusion JSON datatype
     */
    public static final JSONDataType JSON_DATATYPE = Diffusion.dataTypes().json();

    private Common() {
    }

    /** Searches an exception tree for an exception matching the given predicate.
     *
     * @param throwable The exception to inspect
     * @param predicate The predicate defining the inspected cause
     * @return An Optional throwable; empty if no exception matching the predicate was found
     */
    public static Optional<Throwable> findCause(
        final Throwable throwable,
        final Predicate<Throwable> predicate) {
        // Starts at the given throwable itself, so a top-level match is returned before any cause
        // is examined. A null throwable yields an empty Optional.
        Throwable found = throwable;

        // Ends when getCause returns null. A cause chain that loops back on itself would never end
        // here.
        while (found != null) {
            if (predicate.test(found)) {
                return Optional.of(found);
            }

            found = found.getCause();
        }

        return Optional.empty();
    }

    /**
     * Effect of a keyspace event on the set of known keys
     */
    public enum EventEffect {
        /**
         * ADDITIVE events mean the key may now exist with some type. SUBTRACTIVE events mean the
         * key is gone.
         */
        ADDITIVE, SUBTRACTIVE
    }

    /**
     * All the keyspace events that don't carry enough information to determine the data type of a key. Additive ones
     * require the key type to be looked up again; subtractive ones remove the key.
     */

    public static final Map<String, EventEffect> GENERIC_EVENTS = invert(asMap(
        EventEffect.ADDITIVE,
        asSet("copy_to", "expire", "move_to", "persist", "rename_to", "restore"),
        EventEffect.SUBTRACTIVE,
        asSet("del", "move_from", "rename_from", "evicted", "expired")
    ));

    /**
     * Constructs a new immutable {@link java.util.Set} backed by a {@link java.util.HashSet} with the given elements.
     *
     * @param items The items to add to the new {@link java.util.Set}
     * @param <T>   The item type
     */
    @SafeVarargs
    public static <T> Set<T> asSet(final T... items) {
        // Duplicate items collapse into one element. The HashSet copy means later changes to the
        // varargs array are not seen.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(items)));
    }

    /**
     * Takes alternating key, value arguments, for example (k1, v1, k2, v2). A later pair with an
     * equal key replaces the earlier one. The casts are unchecked, so a wrong type only fails
     * where the map is read.
     */
    public static <K, V> Map<K, V> asMap(final Object... pairs) {
        // An odd count would leave the last key without a value, so it is rejected before anything
        // is built.
        if (pairs.length % 2 != 0) {
            throw new IllegalArgumentException("Pairs must have even length");
        }

        final Map<K, V> result = new HashMap<>();

        for (int i = 0; i < pairs.length; i += 2) {
            //noinspection unchecked
            result.put((K) pairs[i], (V) pairs[i + 1]);
        }

        return Collections.unmodifiableMap(result);
    }

    /**
     * Utility method for loading the contents of a class-path resource into a String
     *
     * @param clazz        Class relative to which the next parameter is interpreted
     * @param resourceName Resource file name
     * @return Contents of the resource file
     */

    public static String getResourceFileAsString(final Class<?> clazz, final String resourceName) {
        try (
            InputStream is = clazz.getResourceAsStream(resourceName)) {
            if (is == null) {
                throw new IOException("Unknown resource " + resourceName);
            }

            try (
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                return reader.lines().collect(Collectors.joining(System.lineSeparator()));
            }
        } catch (IOException ex) {
            // Thrown as an Error because callers use this from static initialisers. A missing
            // resource therefore fails loading of the calling class.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Maps each type-specific event name to the Redis type it implies. Events listed here let the
     * keyspace record a type without querying Redis. An event name may appear in only one set, and
     * invert enforces this.
     */
    public static final Map<String, RedisType> EVENTS_TO_TYPES = invert(asMap(
        RedisType.STRING,
        asSet("append", "incrby", "incrbyfloat", "pfadd", "set", "setbit", "setrange"),

        RedisType.SET,
        asSet("sadd", "sdiffstore", "sinterstore", "spop", "srem", "sunionstore"),

        RedisType.LIST,
        asSet("linsert", "lpop", "lpush", "lrem", "lset", "ltrim", "rpop", "rpush", "sortstore"),

        RedisType.HASH,
        asSet("hdel", "hincrby", "hincrbyfloat", "hset"),

        RedisType.ZSET,
        asSet(
            "georadiusstore",
            "geosearchstore",
            "zadd",
            "zdiffstore",
            "zincr",
            "zinterstore",
            "zpopmax",
            "zpopmin",
            "zrangestore",
            "zrem",
            "zremrangebylex",
            "zremrangebyrank",
            "zremrangebyscore",
            "zunionstore"),

        RedisType.REJSON_RL,
        asSet("json.arrappend",
            "json.arrinsert",
            "json.arrpop",
            "json.arrtrim",
            "json.clear",
            "json.del",
            "json.numincrby",
            "json.nummultby",
            "json.numpowby",
            "json.set",
            "json.strappend",
            "json.toggle"
        ),

        RedisType.TSDB_TYPE,
        asSet("ts.add", "ts.add:dest", "ts.alter", "ts.create",
            "ts.createrule:dest", "ts.createrule:src",
            "ts.decrby", "ts.del",
            "ts.deleterule:dest", "ts.deleterule:src", "ts.incrby"
        )
    ));

    /**
     * Inverts a multi-map, converting each set to entries of key => set elements
     *
     * @param multiMap The multi-map
     * @param <K>      Key type
     * @param <V>      Value type
     * @return Map
     * @throws ExceptionInInitializerError If multiMap does not contain unique elements (across all sets)
     */

    static <K, V> Map<V, K> invert(final Map<K, Set<V>> multiMap) {
        // The result is a plain mutable HashMap. The public constants built from it are not
        // wrapped as unmodifiable.
        final Map<V, K> result = new HashMap<>();

        multiMap.forEach((inputKey, value) -> {
            value.forEach(inputValue -> {
                // Rejects an element that appears in two sets, because its key would otherwise
                // depend on HashMap iteration order.
                if (result.containsKey(inputValue)) {
                    throw new ExceptionInInitializerError("Value is not unique among all sets: " + inputValue);
                }

                result.put(inputValue, inputKey);
            });
        });

        return result;
    }

    /**
     * Validates the object is of the expected type by throwing an illegal argument exception if it is not, before
     * casting it to the expected type
     *
     * @param obj    The object to cast
     * @param clazz  Class instance representing the specified type
     * @param <T>    parameterized type for the value after casting
     * @return T
     * @throws IllegalArgumentException If obj is not an instance of clazz or obj is null
     */

    @SuppressWarnings("unchecked")
    public static <T> T castObject(final Object obj, final Class<?> clazz) throws IllegalArgumentException {
        // isAssignableFrom accepts subclasses, so an ArrayList passes a check for List. Null never
        // passes.
        if (obj != null && clazz.isAssignableFrom(obj.getClass())) {
            return (T) obj;
        }

        final String objClassName = obj == null ? "(null)" : obj.getClass().getName();

        throw new IllegalArgumentException(
            "Unexpected type. Expected: " + clazz.getName() + ", but was: " + objClassName);
    }

    /**
     * Extracts a configuration parameter from configuration
     * If parameter is not present, returns default value
     * If retrieved value is not the right type, throws an InvalidConfigurationException
     *
     * @param config       Adapter configuration map
     * @param key          The key associated with the desired parameter
     * @param expectedType The type of the parameter (T.class)
     * @param defaultValue The value to be returned if the key cannot be found
     * @param <T>          The configuration parameter type
     * @return The configuration parameter or defaultValue
     * @throws InvalidConfigurationException If configuration parameter is invalid
     */

    public static <T> T getParam(
        final Map<String, Object> config,
        final String key,
        final Class<T> expectedType,
        final T defaultValue
    ) throws InvalidConfigurationException {

        final Object result = config.get(key);

        // A key that is present with a null value is treated the same as a missing key.
        if (result == null) {
            return defaultValue;
        }

        if (expectedType.isInstance(result)) {
            return expectedType.cast(result);
        }

        throw new InvalidConfigurationException(
            String.format(
                "Configuration parameter `%s` must be a %s", key, expectedType.getName()));
    }

    /**
     * Cuts a map into multiple smaller chunks
     * Note that all maps except the last one in the list contain exactly chunkSize elements, whereas the last one may
     * contain less.
     *
     * @param original  The original map
     * @param chunkSize Max size of the new maps
     * @param <K>       Map key type
     * @param <V>       Map value type
     * @return List consisting of chunks of the original map
     */

    public static <K, V> List<Map<K, V>> divide(final Map<K, V> original, final int chunkSize) {
        final List<Map.Entry<K, V>> entries = new ArrayList<>(original.entrySet());
        // Ceiling division gives the chunk count. For example, 5 entries with chunkSize 2 give 3
        // chunks of 2, 2 and 1. A chunkSize of zero throws ArithmeticException. Entry order
        // follows the source map's iteration order.
        return IntStream.range(0, (entries.size() + chunkSize - 1) / chunkSize)
            .mapToObj(i -> entries.subList(i * chunkSize, Math.min((i + 1) * chunkSize, entries.size())))
            .map(sublist -> sublist.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
            .collect(Collectors.toList());
    }

    /**
     * Cuts a List into multiple smaller chunks
     * Note that all lists except the last one in the result contain exactly maxSize elements, whereas the last one may
     * contain less.
     *
     * @param originalList The original list
     * @param maxSize      Max size of the new lists
     * @param <T>          List value type
     * @return List consisting of chunks of the original list
     */

    public static <T> List<List<T>> divide(final List<T> originalList, final int maxSize) {
        final List<List<T>> result = new ArrayList<>();

        // A maxSize of zero or less never advances i, so the loop never ends on a non-empty list.
        // An empty list gives an empty result.
        for (int i = 0; i < originalList.size(); i += maxSize) {
            int lastIndex = Math.min(i + maxSize, originalList.size());
            // subList returns views into originalList, not copies. Structural changes to
            // originalList invalidate the chunks.
            result.add(originalList.subList(i, lastIndex));
        }

        return result;
    }

    /**
     * Static factory for cosmetic effect
     *
     * @param t   Exception to be wrapped
     * @param <U> CompletableFuture completion value type
     * @return Completed future
     */

    public static <U> CompletableFuture<U> failedFuture(final Throwable t) {
        final CompletableFuture<U> result = new CompletableFuture<>();
        result.completeExceptionally(t);
        return result;
    }

    /**
     * Makes a predicate that can be applied to a stream in order to remove duplicate elements
     * according to the equality of a sub-element
     *
     * @param keyExtractor Function used to extract the field on which to make comparisons
     * @param <T>          Stream input and output type
     * @return Predicate that can be used as an argument to Stream::filter
     */

    public static <T> Predicate<T> distinctByKey(final Function<? super T, ?> keyExtractor) {
        // State is shared across calls. Each returned predicate should serve one stream only, or
        // keys seen earlier will be filtered out later. The concurrent map allows use from
        // parallel streams.
        final Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        // Only the first element with a given key passes, which depends on stream order. A null
        // extracted key makes ConcurrentHashMap throw.
        return t -> seen.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Makes a stream that returns the elements of a list in reverse order according to list index
     *
     * @param list The list to make a stream from
     * @param <T>  List contents type
     * @return The reversed stream
     */

    public static <T> Stream<T> reversedStream(final List<T> list) {
        // Indexes from the end without copying. For a list [a, b, c], i = 0 reads index 2 and
        // yields c, b, a.
        return IntStream.range(0, list.size())
            .mapToObj(i -> list.get(list.size() - 1 - i));
    }

    /**
     * Prints a human-readable timestamp
     *
     * @param milliseconds The time difference in millisecond precision
     * @return String equivalent of the timestamp
     */

    public static String asHuman(final long milliseconds) {
        final long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        // For example, 61234 ms gives "61.234s". Negative input gives a negative remainder and
        // prints oddly.
        final long remainingMillis = milliseconds % 1000;
        return String.format("%d.%03ds", seconds, remainingMillis);
    }

    /**
     * Utility method for closing an AutoCloseable without throwing exceptions
     *
     * @param closeable The AutoCloseable instance to close
     */
    public static void closeQuietly(final AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception ex) {
                // Failures are logged and swallowed so cleanup can go on closing other resources.
                LOG.error("Cannot close {}", closeable.getClass().getName(), ex);
            }
        }
    }

    /**
     * Lettuce Keywords needed for JSON and TS commands
     */
    public enum Keyword implements ProtocolKeyword {
        /**
         * JSON GET keyword
         */
        JSON_GET,

        /**
         * JSON SET keyword
         */
        JSON_SET,

        /**
         * TS.ADD keyword
         */
        TS_ADD,
        /**
         * TS.RANGE keyword
         */
        TS_RANGE;

        private final String value;

        Keyword() {
            // Underscores become dots, so JSON_GET is sent as JSON.GET and TS_RANGE as TS.RANGE.
            value = name().replace('_', '.');
        }

        @Override
        public byte[] getBytes() {
            return value.getBytes(StandardCharsets.US_ASCII);
        }
    }
}
