package com.pridelia.gateway.adapter.redis.source;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Result class to allow partial failures when updating Topics.
 *
 */
@ThreadSafe
final class TopicsUpdateResult {
    /**
     * Shared result for an empty input list; its maps are immutable, so callers must not add to
     * the maps it returns.
     */
    static final TopicsUpdateResult EMPTY = new TopicsUpdateResult(Collections.emptyMap(), Collections.emptyMap());

    /**
     * Maps each redis key to the topic path it updated.
     */
    private final Map<String, String> successes;

    /**
     * Maps each redis key to its failed update, keeping the future so the cause can be inspected
     * later.
     */
    private final Map<String, TopicUpdateFuture> failures;


    /**
     * Constructor.
     */
    TopicsUpdateResult(Map<String, String> successes, Map<String, TopicUpdateFuture> failures) {
        this.successes = successes;
        this.failures = failures;
    }

    /**
     * Create an {@link TopicsUpdateResult} from a collection of {@link TopicsUpdateResult}
     *
     * @return new TopicsUpdateResult
     */
    public static TopicsUpdateResult fromMany(List<TopicsUpdateResult> updateResults) {

        // Returning the shared instance avoids allocating two maps when there is nothing to merge.
        if (updateResults.isEmpty()) {
            return EMPTY;
        }

        final Map<String, String> successes = new HashMap<>();
        final Map<String, TopicUpdateFuture> failures = new HashMap<>();
        // If a redis key appears in more than one result, the later result in the list wins in
        // each map. A key may end up in both maps when it succeeded in one result and failed in
        // another.
        updateResults.forEach(updateResult -> {
            successes.putAll(updateResult.getSuccesses());
            failures.putAll(updateResult.getFailures());
        });

        return new TopicsUpdateResult(successes, failures);
    }

    /**
     * Create an {@link TopicsUpdateResult} from a collection of completed {@link TopicUpdateFuture}.
     *
     * @param topicUpdateFutures the collection of updates
     *
     * @return new TopicsUpdateResult
     */
    public static TopicsUpdateResult fromSuccess(Map<String, TopicUpdateFuture> topicUpdateFutures) {

        // Collectors.toMap throws on a null topic path. No future is checked here, so callers must
        // pass only updates that did not fail.
        final Map<String, String> successes =
                    topicUpdateFutures.entrySet()
                                      .stream()
                                      .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getTopicPath()));

        return new TopicsUpdateResult(successes, Collections.emptyMap());
    }

    /**
     * Create an {@link TopicsUpdateResult} from a collection of completed {@link TopicUpdateFuture}.
     *
     * @param topicUpdateFutures the collection of updates
     *
     * @return new TopicsUpdateResult
     */
    public static TopicsUpdateResult fromFailure(Map<String, TopicUpdateFuture> topicUpdateFutures) {

        final Map<String, String> successes = new HashMap<>(topicUpdateFutures.size());
        final Map<String, TopicUpdateFuture> failures = new HashMap<>();
        // Splits on the future's state at call time. A future that is still pending counts as a
        // success, so callers should pass completed futures only.
        topicUpdateFutures.forEach((redisKey, topicUpdateFuture) -> {
            if (topicUpdateFuture.getFuture().isCompletedExceptionally()) {
                failures.put(redisKey, topicUpdateFuture);
            } else {
                successes.put(redisKey, topicUpdateFuture.getTopicPath());
            }
        });

        return new TopicsUpdateResult(successes, failures);
    }

    /**
     * @return successes
     */
    public Map<String, String> getSuccesses() {
        // Returns the map itself rather than a copy. For results built by fromSuccess or EMPTY it
        // may be immutable.
        return successes;
    }

    /**
     * @return failures
     */
    public Map<String, TopicUpdateFuture> getFailures() {
        return failures;
    }

    /**
     * @return {@code true} if there are any failures in this result set, false otherwise
     */
    public boolean hasFailures() {
        return !failures.isEmpty();
    }

    /**
     * @return a list of redis keys that are absent
     */
    List<String> findAbsentKeys() {
        // Only failures whose cause chain holds a NoSuchElementException are returned. Other
        // failures are left out, so an empty list does not mean there are no failures.
        return failures
                       .entrySet()
                       .stream()
                       .filter(entry -> entry.getValue().isAbsentKey())
                       .map(Map.Entry::getKey)
                       .collect(Collectors.toList());
    }

    /**
     * @return object description
     */
    @Override
    public String toString() {
        return "TopicsUpdateResult{" +
                       "successes=" + successes +
                       ", failures=" + failures +
                       '}';
    }


    /**
     * A wrapper for a topic update future
     */
    @ThreadSafe
    static final class TopicUpdateFuture {
        /**
         * Holds no lock; thread safety rests on both fields being final and CompletableFuture
         * being thread safe.
         */
        private final String topicPath;
        private final CompletableFuture<Void> future;


        /**
         * Constructor
         *
         * @param topicPath topic path
         * @param future the update
         */
        TopicUpdateFuture(String topicPath, CompletableFuture<Void> future) {
            this.topicPath = topicPath;
            this.future = future;
        }

        /**
         * @return the topic path
         */
        public String getTopicPath() {
            return topicPath;
        }

        /**
         * @return the update future
         */
        public CompletableFuture<Void> getFuture() {
            return future;
        }

        /**
         * @return {@code true} if the failure is an {@link NoSuchElementException}
         */
        public boolean isAbsentKey() {
            if (future.isCompletedExceptionally()) {
                // handle maps the exceptional outcome to its Throwable. join does not block
                // because the future is already complete, and it does not rethrow because handle
                // turns the failure into a normal value.
                final Throwable throwable = future.handle((result, ex) -> ex).join();
                // Walks the cause chain because the NoSuchElementException may arrive wrapped, for
                // example in a CompletionException.
                return Common.findCause(throwable,
                                        throwable1 -> throwable1 instanceof NoSuchElementException).isPresent();
            }

            return false;
        }

        @Override
        public String toString() {
            if (future.isCompletedExceptionally()) {
                // Same unwrapping as isAbsentKey so the exception text appears in log output.
                final Throwable throwable = future.handle((result, ex) -> ex).join();
                return String.format("TopicUpdateFuture{topicPath=%s, exception=%s}", topicPath, throwable);
            } else {
                return String.format("TopicUpdateFuture{topicPath=%s}", topicPath);
            }
        }

    }

}
