package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * The Topic update operations.
 */
public interface TopicUpdate extends Feature {

    /**
     * Set the value of a topic.
     *
     * @param topicPath topic path
     * @param valueType topic message data type
     * @param value topic message
     * @param <T> topic message data type
     * @return a CompletableFuture that will be completed on success or completed exceptionally
     */
    <T> CompletableFuture<?> set(
        String topicPath,
        Class<T> valueType,
        T value);

    /**
     * Set the value of a topic.
     *
     * @param topicPath topic path
     * @param valueType topic message data type
     * @param value topic message
     * @param updateConstraint constraint the topic must meet for the update to apply
     * @param <T> topic message data type
     * @return a CompletableFuture that will be completed on success or completed exceptionally
     */
    <T> CompletableFuture<?> set(
        String topicPath,
        Class<T> valueType,
        T value,
        UpdateConstraint updateConstraint);

    /**
     * Add a topic and set its value.
     *
     * @param topicPath topic path
     * @param specification topic specification
     * @param valueType topic message data type
     * @param value topic message
     * @param <T> topic message data type
     * @return a CompletableFuture with the topic creation result
     */
    <T> CompletableFuture<TopicCreationResult> addAndSet(
        String topicPath,
        TopicSpecification specification,
        Class<T> valueType,
        T value);

    /**
     * Add a topic and set its value.
     *
     * @param topicPath topic path
     * @param specification topic specification
     * @param valueType topic message data type
     * @param value topic message
     * @param updateConstraint constraint the topic must meet for the update to apply
     * @param <T> topic message data type
     * @return a CompletableFuture with the topic creation result
     */
    <T> CompletableFuture<TopicCreationResult> addAndSet(
        String topicPath,
        TopicSpecification specification,
        Class<T> valueType,
        T value,
        UpdateConstraint updateConstraint);

    /**
     * Create an update stream for a topic.
     *
     * @param topicPath the topic path
     * @param valueType the value type
     * @param <T> the value type
     * @return the update stream
     * @see #newUpdateStreamBuilder()
     */
    @Deprecated
    <T> UpdateStream<T> createUpdateStream(
        String topicPath,
        Class<T> valueType);

    /**
     * Create an update stream for a topic with an update constraint.
     *
     * @param topicPath the topic path
     * @param valueType the value type
     * @param updateConstraint the constraint the topic must meet for the update to apply
     * @param <T> the value type
     * @return the update stream
     * @see UpdateConstraint
     */
    @Deprecated
    <T> UpdateStream<T> createUpdateStream(
        String topicPath,
        Class<T> valueType,
        UpdateConstraint updateConstraint);

    /**
     * Create an update stream for a topic with a topic specification.
     *
     * @param topicPath the topic path
     * @param specification the topic specification
     * @param valueType the value type
     * @param <T> the value type
     * @return the update stream
     */
    @Deprecated
    <T> UpdateStream<T> createUpdateStream(
        String topicPath,
        TopicSpecification specification,
        Class<T> valueType);

    /**
     * Create an update stream for a topic with a topic specification and an update constraint.
     *
     * @param topicPath the topic path
     * @param specification the topic specification
     * @param updateConstraint the constraint the topic must meet for the update to apply
     * @param valueType the value type
     * @param <T> the value type
     * @return the update stream
     * @see UpdateConstraint
     */
    @Deprecated
    <T> UpdateStream<T> createUpdateStream(
        String topicPath,
        TopicSpecification specification,
        Class<T> valueType,
        UpdateConstraint updateConstraint);

    /**
     * Create a new update stream builder.
     *
     * @return the update stream builder
     */
    UpdateStream.Builder newUpdateStreamBuilder();

    /**
     * Apply a JSON patch to a JSON topic.
     *
     * @param topicPath topic path
     * @param patch JSON patch to apply
     * @return a CompletableFuture for the patch request
     */
    CompletableFuture<JsonPatchResult> applyJsonPatch(
        String topicPath,
        String patch);

    /**
     * Apply a JSON patch to a JSON topic.
     *
     * @param topicPath topic to apply the patch to
     * @param patch JSON patch to apply
     * @param updateConstraint Constraint the application of the patch is conditional on
     * @return a CompletableFuture for the patch request
     */
    CompletableFuture<JsonPatchResult> applyJsonPatch(
        String topicPath,
        String patch,
        UpdateConstraint updateConstraint);

    /**
     * The result of a JSON patch request.
     */
    interface JsonPatchResult {

        /**
         * The index of the first failed operation.
         * @return An optional, empty if no operation failed, otherwise with the index of the patch operation that
         * failed
         */
        Optional<Integer> failedOperation();
    }

    /**
     * Invalid JSON patch.
     */
    final class InvalidPatchException extends SessionException {
        /**
         * Fixed so serialised instances stay compatible across builds.
         */
        private static final long serialVersionUID = 2814596011838820640L;

        /**
         * Constructor.
         *
         * @param message the error message
         */
        public InvalidPatchException(String message) {
            // Delegates with a null cause, so both constructors end in one super call.
            this(message, null);
        }

        /**
         * Constructor.
         *
         * @param message the error message
         * @param cause the cause of the exception
         */
        public InvalidPatchException(String message, Throwable cause) {
            // The cause may be null when the patch is rejected without an underlying exception.
            super(message, cause);
        }
    }

    /**
     * Failed JSON patch operation.
     */
    final class FailedPatchException extends SessionException {

        /**
         * Fixed so serialised instances stay compatible across builds.
         */
        private static final long serialVersionUID = 971807945449944880L;

        /**
         * Constructor.
         *
         * @param message the error message
         */
        public FailedPatchException(String message) {
            // Delegates with a null cause, so both constructors end in one super call.
            this(message, null);
        }

        /**
         * Constructor.
         *
         * @param message the error message
         * @param cause the cause of the exception
         */
        public FailedPatchException(String message, Throwable cause) {
            // The cause may be null; the message carries the reason the operation failed.
            super(message, cause);
        }
    }
}
