/*
 * Mirrors Redis keys as publisher topics, one topic per key. replicateRedisChanges drives the
 * work. copyKeysToTopics splits large key maps into batches and pipelines their reads through
 * fetch. publishValues turns each value into a string or JSON topic value and publishes it, and
 * each batch waits up to batchTimeout seconds for every future. Keys whose values turned out
 * absent join the requested subtractions and go through removeTopicsForKeys. The set of topic
 * paths believed to exist is shared state, guarded by the object lock and updated from each
 * batch's successes; purgeStaleTopics removes earlier paths missing from it, and toPath maps keys
 * to paths through an LRU cache.
 */
package com.pridelia.gateway.adapter.redis.source;

import com.pridelia.gateway.adapter.redis.metrics.AdapterMetricsService;
import com.pridelia.gateway.framework.TopicProperties;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.utils.tuple.Pair;

import io.lettuce.core.api.StatefulRedisConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replicates Redis keys and their values to topics through a publisher.
 */
@ThreadSafe
final class RedisToPublisherReplicator {
    private static final Logger LOG = LoggerFactory.getLogger(RedisToPublisherReplicator.class);

    /**
     * Returned by toJSON for a null input; parsed once from the JSON literal null.
     */
    private static final JSON JSON_NULL = Common.JSON_DATATYPE.fromJsonString("null");
    /**
     * The factory and its mapper are shared by every toJSON call, which writes an object as CBOR
     * bytes and reads them back as a JSON value.
     */
    private static final CBORFactory CBOR_FACTORY = new CBORFactory();
    private static final ObjectMapper CBOR_OBJECT_MAPPER = new ObjectMapper(CBOR_FACTORY);

    private final StatefulRedisConnection<String, String> redisConnection;
    private final int batchSize;
    /**
     * Held in seconds; every wait in this class passes it to get with TimeUnit.SECONDS, so one
     * batch or one purge can block this long.
     */
    private final long batchTimeout;
    private final PublisherDelegate publisher;
    /**
     * When non-null, each occurrence of this character in a key becomes '/' in the topic path;
     * when null, the key is appended unchanged.
     */
    private final Character keyDelimiter;
    private final String topicPathPrefix;
    private final TopicProperties stringTopicProperties;
    private final TopicProperties jsonTopicProperties;

    /**
     * Paths of topics believed to exist: filled by successful publishes and setTopicPaths, shrunk
     * by successful removals, and consulted to decide which keys have a topic to delete and which
     * paths are stale.
     */
    @GuardedBy("this")
    private final Set<String> topicPaths = new HashSet<>();
    @GuardedBy("this")
    private final Map<String, String> keysToPaths;

    private final AdapterMetricsService metricsService;

    RedisToPublisherReplicator(
        StatefulRedisConnection<String, String> redisConnection,
        PublisherDelegate publisher,
        int batchSize,
        int batchTimeoutSeconds,
        Character keyDelimiter,
        AdapterMetricsService metricsService,
        String topicPathPrefix) {

        // Bounded at 16384 entries; an evicted key is simply recomputed by toPath's
        // computeIfAbsent on next use, so eviction costs only the string work.
        this.keysToPaths = new LRUCache<>(16384);

        this.redisConnection = redisConnection;
        this.batchSize = batchSize;
        this.publisher = publisher;
        this.keyDelimiter = keyDelimiter;
        this.metricsService = metricsService;
        this.batchTimeout = batchTimeoutSeconds;
        this.topicPathPrefix = topicPathPrefix;

        // Both property sets come from the publisher's configured properties with the topic type
        // replaced; publishValues uses the STRING set for String values and the JSON set for
        // everything else.
        final var config = publisher.getConfiguredTopicProperties();
        this.stringTopicProperties = config.withTopicType(TopicType.STRING);
        this.jsonTopicProperties = config.withTopicType(TopicType.JSON);
    }

    /**
     * Replaces the known paths with the elements of the given collection and returns this so calls
     * can chain.
     */
    synchronized RedisToPublisherReplicator setTopicPaths(Collection<String> paths) {
        topicPaths.clear();
        topicPaths.addAll(paths);
        return this;
    }

    /**
     * Returns a copy, so the caller may change it freely, for example by passing it to
     * purgeStaleTopics, which removes elements from its argument.
     */
    public Set<String> getTopicPaths() {
        return new HashSet<>(topicPaths);
    }

    public int getTopicPathsCount() {
        return topicPaths.size();
    }

    /**
     * Replicates added and removed Redis keys to topics.
     * @return the number of topics added or updated and the number of topics removed.
     */
    public synchronized Pair<Integer, Integer> replicateRedisChanges(
            Map<String, RedisType> additions,
            List<String> subtractions) {
        LOG.debug("addAndSubtract: additions={}, subtractions={}", additions, subtractions);
        // Copied so that absent keys found during addition can be appended without changing the
        // caller's list.
        final var absentAndSubtracted = new ArrayList<>(subtractions);
        // Additions run first so that keys which turn out to be absent from Redis can be removed
        // by this same call.
        final var additionResults = copyKeysToTopics(additions);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Addition successes: {}, failures: {}",
                additionResults.getSuccesses(),
                additionResults.getFailures());
        }
        // A key whose Redis value was null fails in publishValues with NoSuchElementException;
        // keys that findAbsentKeys reports from the failures are treated as deletions.
        if (additionResults.hasFailures()) {
            final var absentKeys = additionResults.findAbsentKeys();
            if (!absentKeys.isEmpty()) {
                LOG.debug("Detected and removing absent keys: {}", absentKeys);
                absentAndSubtracted.addAll(absentKeys);
            }
        }
        final var removeResults = removeTopicsForKeys(absentAndSubtracted);
        // The first count is the successful additions, the second the topics actually removed;
        // keys without a known topic add nothing to the second.
        return Pair.of(additionResults.getSuccesses().size(), removeResults);
    }

    /**
     * Returns the number of topics removed. With batchSize 100, a list of 250 keys is split by
     * Common.divide and each batch goes through a recursive call; the per-batch counts are summed.
     */
    private synchronized int removeTopicsForKeys(List<String> keys) {
        if (keys.isEmpty()) {
            return 0;
        }
        if (keys.size() > this.batchSize) {
            LOG.debug(
                "Dividing set of {} keys for removal into batches of {}",
                keys.size(),
                this.batchSize);
            return Common.divide(keys, this.batchSize).stream()
                .flatMapToInt(batch -> IntStream.of(removeTopicsForKeys(batch)))
                .sum();
        }

        // Only keys whose path is already in topicPaths get a removal future, so unknown keys are
        // neither removed nor counted.
        final var deletionFutures = buildDeleteFutures(keys);
        try {
            // Waits for all removals together; any single failure, or the timeout, sends control
            // to the catch, where completed successes still count.
            CompletableFuture.allOf(
                deletionFutures.values().stream()
                    .map(TopicsUpdateResult.TopicUpdateFuture::getFuture)
                    .toArray(CompletableFuture[]::new))
                .get(this.batchTimeout, TimeUnit.SECONDS);

            final var result = TopicsUpdateResult.fromSuccess(deletionFutures);
            final var successes = result.getSuccesses();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Removed {} topics: {}", successes.size(), successes.values());
            }
            // Only successfully removed paths leave the known set, so a failed removal can be
            // retried by a later call.
            this.topicPaths.removeAll(successes.values());
            return successes.size();
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            // Futures are classified by their state at this moment; paths removed before the
            // failure or timeout still leave the known set and are counted.
            final var result = TopicsUpdateResult.fromFailure(deletionFutures);
            final List<String> failedTopicPaths = result.getFailures().values().stream()
                .map(TopicsUpdateResult.TopicUpdateFuture::getTopicPath)
                .collect(Collectors.toList());
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    "Cannot remove {}/{} topics: {}",
                    failedTopicPaths.size(), keys.size(), failedTopicPaths,
                    ex);
            }
            final var successes = result.getSuccesses();
            this.topicPaths.removeAll(successes.values());
            return successes.size();
        }
    }

    /**
     * Maps each Redis key that has a known topic to its path and removal future. The whenComplete
     * stage only logs and passes the original outcome through. Collectors.toMap throws
     * IllegalStateException if the same key appears twice in the list.
     */
    private Map<String, TopicsUpdateResult.TopicUpdateFuture> buildDeleteFutures(List<String> keys) {
        return keys.stream()
            .map(key -> {
                final var topicPath = toPath(key);
                if (this.topicPaths.contains(topicPath)) {
                    final CompletableFuture<?> deletionFuture =
                        this.publisher.remove(topicPath)
                            .whenComplete((result, ex) -> {
                                if (ex != null) {
                                    if (LOG.isErrorEnabled()) {
                                        LOG.error("Cannot remove topic {}", topicPath, ex);
                                    }
                                }
                            });
                    return new AbstractMap.SimpleEntry<>(key,
                        new TopicsUpdateResult.TopicUpdateFuture(topicPath, (CompletableFuture) deletionFuture));
                }
                // null marks a key without a known topic and is filtered out next.
                return null;
            })
            .filter(Objects::nonNull)
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    /**
     * Returns TopicsUpdateResult.EMPTY for an empty map; maps larger than batchSize are split as
     * in removeTopicsForKeys and the per-batch results are merged with fromMany.
     */
    private synchronized TopicsUpdateResult copyKeysToTopics(Map<String, RedisType> pairs) {
        if (pairs.isEmpty()) {
            return TopicsUpdateResult.EMPTY;
        }
        if (pairs.size() > this.batchSize) {
            LOG.debug(
                "Dividing set of {} keys for replication into batches of {}",
                pairs.size(),
                this.batchSize);
            return Common.divide(pairs, this.batchSize).stream()
                .map(this::copyKeysToTopics)
                .collect(Collectors.collectingAndThen(Collectors.toList(), TopicsUpdateResult::fromMany));
        }
        // The map is non-empty at this point, so the iterator always has a first key to log.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Replicating set of {} keys, example key={}", pairs.size(),
                pairs.keySet().iterator().next());
        }
        // The recorded duration covers fetching, publishing and the wait, and is recorded in the
        // finally block whether the batch succeeds, fails or times out.
        final var start = Instant.now();

        // fetch queues every read of the batch and flushes them at once; publishValues chains each
        // publish onto its read, so nothing blocks until the get below.
        final var publicationFutures = publishValues(fetch(pairs));

        try {
            CompletableFuture.allOf(
                publicationFutures.values().stream()
                    .map(TopicsUpdateResult.TopicUpdateFuture::getFuture)
                    .toArray(CompletableFuture[]::new))
                .get(this.batchTimeout, TimeUnit.SECONDS);

            final var result = TopicsUpdateResult.fromSuccess(publicationFutures);
            final var successes = result.getSuccesses();
            if (LOG.isInfoEnabled()) {
                LOG.debug("Updated {} topics: {}", successes.size(), successes.values());
            }
            // Successful paths join the known set so later removals and purges recognise them.
            this.topicPaths.addAll(successes.values());
            return result;
        } catch (InterruptedException | ExecutionException | TimeoutException ex) {
            // On failure or timeout, paths already published are still added, keeping the known
            // set in line with what actually exists.
            final var result = TopicsUpdateResult.fromFailure(publicationFutures);
            final List<String> failedTopicPaths = result.getFailures().values().stream()
                .map(TopicsUpdateResult.TopicUpdateFuture::getTopicPath)
                .collect(Collectors.toList());
            if (LOG.isErrorEnabled()) {
                LOG.error(
                    "Cannot add or update {}/{} topics: {}",
                    failedTopicPaths.size(), pairs.size(), failedTopicPaths,
                    ex);
            }
            final var successes = result.getSuccesses();
            this.topicPaths.addAll(successes.values());
            return result;
        } finally {
            final Duration duration = Duration.between(start, Instant.now());
            this.metricsService.recordFetchDuration(duration);
            LOG.debug("Replicated {} values in {}", pairs.size(), duration);
        }
    }

    /**
     * Builds one future per key: read the value, choose the topic type, publish. A null value
     * fails the future with NoSuchElementException. A String is published as-is with the string
     * properties; any other value, such as a list, set, map or parsed JSON, goes through toJSON
     * and uses the JSON properties.
     */
    private Map<String, TopicsUpdateResult.TopicUpdateFuture> publishValues(
            Map<String, CompletableFuture<Object>> fetchingValues) {
        return fetchingValues.entrySet().stream()
            .map(entry -> {
                final String redisKey = entry.getKey();
                final String topicPath = toPath(redisKey);
                final CompletableFuture<?> future = entry.getValue().thenCompose(redisValue -> {
                    // Fetchers return null for a missing key and for an empty collection, which
                    // later marks the key as absent.
                    if (redisValue == null) {
                        return Common.failedFuture(new NoSuchElementException(
                            "key " + redisKey + " is absent from Redis"));
                    }
                    try {
                        final Object topicValue;
                        final TopicProperties topicProperties;
                        if (redisValue instanceof String) {
                            topicValue = redisValue;
                            topicProperties = stringTopicProperties;
                        } else {
                            topicValue = toJSON(redisValue);
                            topicProperties = jsonTopicProperties;
                        }
                        return this.publisher.publish(redisKey, topicPath, topicValue, topicProperties)
                            .whenComplete((result, ex) -> {
                                if (ex != null) {
                                    LOG.error("Cannot set topic {} = {} from key {}",
                                        topicPath, redisValue, redisKey, ex);
                                } else {
                                    LOG.debug("Set topic {} = {} from key {}",
                                        topicPath, redisValue, redisKey);
                                }
                            });
                    } catch (PayloadConversionException ex) {
                        LOG.error("Unexpected error publishing {} = {} from Redis",
                            redisKey, redisValue, ex);
                        return Common.failedFuture(ex);
                    }
                });
                return new AbstractMap.SimpleEntry<>(redisKey,
                    new TopicsUpdateResult.TopicUpdateFuture(topicPath, (CompletableFuture) future));
            })
            .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));
    }

    /**
     * Example: prefix "redis/", delimiter ':' and key "user:42:name" give "redis/user/42/name".
     * Synchronized because keysToPaths is guarded by this.
     */
    synchronized String toPath(String key) {
        return this.keysToPaths.computeIfAbsent(
            key,
            k -> this.topicPathPrefix +
                (this.keyDelimiter == null
                    ? k
                    : k.replace(this.keyDelimiter.charValue(), '/')));
    }

    /**
     * Turns off auto-flush so that every read is queued, then sends them in a single flush. The
     * returned futures complete only after that flush. The finally block restores auto-flush even
     * if building a future throws, so later commands on the connection are sent immediately again.
     */
    Map<String, CompletableFuture<Object>> fetch(Map<String, RedisType> keyTypePairs) {
        try {
            this.redisConnection.setAutoFlushCommands(false);
            final Map<String, CompletableFuture<Object>> result = keyTypePairs.entrySet().stream()
                .peek(entry -> {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Fetching {}: {}", entry.getKey(), entry.getValue());
                    }
                }).collect(Collectors.toMap(
                    Map.Entry::getKey,
                    entry -> (CompletableFuture<Object>) entry.getValue().fetch(this.redisConnection, entry.getKey())));
            this.redisConnection.flushCommands();
            return result;
        } finally {
            this.redisConnection.setAutoFlushCommands(true);
        }
    }

    /**
     * Removes topics whose paths are in the given set but not in the known set, and changes the
     * argument in place. Only the set difference runs under the lock; the removals and the wait of
     * up to batchTimeout seconds happen outside it, so replication calls are not held up. Failures
     * are only logged, and the known set is left unchanged.
     */
    public void purgeStaleTopics(Set<String> priorTopicPaths) {
        synchronized (this) {
            priorTopicPaths.removeAll(this.topicPaths);
        }
        if (!priorTopicPaths.isEmpty()) {
            LOG.debug("Purging topics: {}", priorTopicPaths);
            final CompletableFuture<?>[] futures =
                priorTopicPaths.stream()
                    .map(this.publisher::remove)
                    .toArray(CompletableFuture[]::new);
            try {
                CompletableFuture.allOf(futures).get(this.batchTimeout, TimeUnit.SECONDS);
                LOG.debug("Purged {} topics", futures.length);
            } catch (InterruptedException | ExecutionException | TimeoutException ex) {
                LOG.error("Cannot purge stale topics", ex);
            }
        }
    }

    /**
     * null yields JSON null and an existing JSON value passes through unchanged. Anything else is
     * written with Jackson as CBOR and read back through Common.JSON_DATATYPE, so a List of "a"
     * and "b" becomes a JSON array. An IOException becomes PayloadConversionException.
     */
    static JSON toJSON(Object object) throws PayloadConversionException {
        if (object == null) {
            return JSON_NULL;
        }
        if (object instanceof JSON) {
            return (JSON) object;
        }

        final var bytes = new ByteArrayOutputStream();
        try {
            // Setting the mapper as codec lets writeObject serialise maps, collections and beans,
            // not just scalar values.
            final CBORGenerator generator = CBOR_FACTORY.createGenerator(bytes);
            generator.setCodec(CBOR_OBJECT_MAPPER);
            generator.writeObject(object);
            return Common.JSON_DATATYPE.readValue(bytes.toByteArray());
        } catch (IOException ex) {
            throw new PayloadConversionException("Cannot convert to JSON", ex);
        }
    }
}
