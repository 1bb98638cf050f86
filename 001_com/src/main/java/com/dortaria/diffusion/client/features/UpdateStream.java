package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.retry.RetryStrategy;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.CompletableFuture;

/**
 * A stream of values used to update a topic, sending deltas where they are
 * smaller than the values.
 *
 * @param <T> the value type
 */
public interface UpdateStream<T> {

    /**
     * Set the topic to a value.
     *
     * @param value the value
     * @return a future that completes when the server has applied the value
     */
    CompletableFuture<TopicCreationResult> set(T value);

    /**
     * @return the last value set through the stream, or null if none
     */
    T get();

    /**
     * Validate the stream with the server without setting a value.
     *
     * @return a future that completes when the stream has been validated
     */
    CompletableFuture<TopicCreationResult> validate();

    /**
     * Builder of update streams.
     */
    interface Builder {

        /**
         * @param specification the specification of the topic to create if none
         *        exists, or null to create no topic
         * @return this builder
         */
        Builder specification(TopicSpecification specification);

        /**
         * @param constraint the constraint applied to the updates
         * @return this builder
         */
        Builder constraint(UpdateConstraint constraint);

        /**
         * @param suppressDeltas true to send only values
         * @return this builder
         */
        Builder suppressDeltas(boolean suppressDeltas);

        /**
         * Reset the builder to its defaults.
         *
         * @return this builder
         */
        Builder reset();

        /**
         * Build an update stream.
         *
         * @param <T> the value type
         * @param path the topic path
         * @param valueClass the value class
         * @return the stream
         */
        <T> UpdateStream<T> build(String path, Class<T> valueClass);

        /**
         * Build an update stream that recovers from transient failures.
         *
         * @param <T> the value type
         * @param path the topic path
         * @param valueClass the value class
         * @param strategy the retry strategy used to recover
         * @return the stream
         */
        <T> RecoverableUpdateStream<T> build(String path, Class<T> valueClass, RetryStrategy strategy);
    }
}
