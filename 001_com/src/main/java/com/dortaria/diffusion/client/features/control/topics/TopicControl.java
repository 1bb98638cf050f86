package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.callbacks.Callback;
import com.dortaria.diffusion.client.callbacks.ContextCallback;
import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.TopicTreeHandler;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TopicControl feature allows sessions with suitable permissions to add
 * topics to the Diffusion server.
 */
public interface TopicControl extends Feature {

    /**
     * A result that {@link #addTopic(String, TopicSpecification)} has returned successfully.
     */
    enum AddTopicResult {
        /**
         * The topic was created. Returned when the topic did not exist prior to calling
         * {@link #addTopic(String, TopicSpecification)}.
         */
        CREATED,
        /**
         * The topic already existed.
         */
        EXISTS
    }

    /**
     * Gets a new topic specification for the specified topic type.
     *
     * @param topicType the topic type
     * @return a new topic specification
     * @deprecated see {@link #addTopic(String, TopicType)}
     */
    @Deprecated
    TopicSpecification newSpecification(TopicType topicType);

    /**
     * Add a new topic to the server.
     *
     * @param topicPath The topic path. Must not be {@code null}.
     * @param topicType The topic type. Must not be {@code null}.
     * @return Asynchronous result
     */
    CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicType topicType);

    /**
     * Add a new topic to the server.
     *
     * @param topicPath The topic path. Must not be {@code null}.
     * @param topicSpecification The topic specification. Must not be {@code null}.
     * @return Asynchronous result
     */
    CompletableFuture<AddTopicResult> addTopic(String topicPath, TopicSpecification topicSpecification);

    /**
     * Add a new topic to the server.
     *
     * @param topicPath The topic path. Must not be {@code null}.
     * @param topicSpecification The topic specification. Must not be {@code null}.
     * @param callback null-tolerant callback for the add operation. If the operation
     *                 completes successfully, callback.onTopicAdded is called, otherwise
     *                 callback.onTopicAddFailed is called with details of the failure reason.
     * @param context the context that will be passed on to the callback
     * @param <C> the context type
     *
     * @deprecated see {@link #addTopic(String, TopicSpecification)}
     */
    @Deprecated
    <C> void addTopic(
            String topicPath,
            TopicSpecification topicSpecification,
            C context,
            AddContextCallback<C> callback);

    /**
     * Add a new topic to the server.
     *
     * @param topicPath The topic path. Must not be {@code null}.
     * @param topicSpecification The topic specification. Must not be {@code null}.
     * @param callback null-tolerant callback for the add operation. If the operation
     *                 completes successfully, callback.onTopicAdded is called, otherwise
     *                 callback.onTopicAddFailed is called with details of the failure reason.
     *
     * @deprecated see {@link #addTopic(String, TopicSpecification)}
     */
    @Deprecated
    void addTopic(
            String topicPath,
            TopicSpecification topicSpecification,
            AddCallback callback);

    /**
     * Removes the topics specified by the selector.
     *
     * @param selector the topics to remove
     * @return Asynchronous result
     */
    CompletableFuture<TopicRemovalResult> removeTopics(TopicSelector selector);

    /**
     * Removes the topics specified by the topic path.
     *
     * @param topicPath the topic path
     * @return Asynchronous result
     *
     * @throws IllegalArgumentException the topicPath was {@code null} or
     * invalid
     */
    CompletableFuture<TopicRemovalResult> removeTopics(String topicPath) throws IllegalArgumentException;

    /**
     * Removes the topics specified by the topic path.
     *
     * @param topicPath the topic path
     * @param callback null-tolerant callback to receive the result
     * @throws IllegalArgumentException the topicPath was {@code null} or
     * invalid
     * @deprecated use {@link #removeTopics(TopicSelector)}
     */
    @Deprecated
    void remove(
            String topicPath,
            RemovalCallback callback) throws IllegalArgumentException;

    /**
     * Removes the topics specified by the topic path.
     *
     * @param topicPath the topic path
     * @param <C> the context type
     * @param callback null-tolerant callback to receive the result
     * @param context the context that will be passed on to the callback
     * @throws IllegalArgumentException the topicPath was {@code null} or
     * invalid
     *
     * @deprecated use {@link #removeTopics(TopicSelector)}
     */
    @Deprecated
    <C> void remove(
        String topicPath,
        C context,
        RemovalContextCallback<C> callback)
    throws IllegalArgumentException;

    /**
     * Add a handler for missing topic notifications to be sent to a stream.
     *
     * <p>Notifications should be sent when a subscription request has been made
     * to Diffusion for a missing topic.
     *
     * <p>Notifications include the requesting session properties
     * and server names.
     *
     * @param selector the selector to match missing topic paths against
     * @param stream the stream to send notifications to
     * @return a registration to close this notification stream
     */
    CompletableFuture<Registration> addMissingTopicHandler(
        String selector,
        MissingTopicNotificationStream stream
    );

    /**
     * Add a handler to receive missing topic notifications. Notifications should be sent when a subscription request
     * has been made to the Diffusion server for a topic that has not been created. Notifications include the
     * requesting session properties and server names.
     *
     * @param notificationTopicPath topic path to receive missing topic notifications. The supplied topic path must be a
     * topic or topic tree that will contain a child topic.
     * @param missingTopicHandler handler that will receive notifications
     *
     * @deprecated see {@link #addMissingTopicHandler(String, MissingTopicNotificationStream)}
     */
    @Deprecated
    void addMissingTopicHandler(String notificationTopicPath, MissingTopicHandler missingTopicHandler);

    /**
     * Callback for asynchronous {@link #addTopic(String, TopicSpecification, AddCallback)}
     * operations.
     *
     * @deprecated see {@link #addTopic(String, TopicSpecification)}
     */
    @Deprecated
    interface AddCallback extends com.dortaria.diffusion.client.features.Callback {
        /**
         * Called when a topic has been added successfully.
         *
         * @param path the topic path
         */
        void onTopicAdded(String path);

        /**
         * Called when a topic failed to add.
         *
         * @param path the topic path
         * @param reason the failure reason
         */
        void onTopicAddFailed(String path, TopicAddFailReason reason);

        /**
         * An {@link AddCallback} that logs the above callbacks at
         * {@link Logger#debug(String, Object...)} or
         * {@link Logger#warn(String, Object...)} level.
         *
         */
        class Default extends com.dortaria.diffusion.client.features.Callback.Default implements AddCallback {
            /**
             * Static per-class logger; the instance's toString is what tells individual callbacks
             * apart.
             */
            private static final Logger LOG = LoggerFactory.getLogger(AddCallback.Default.class);

            /**
             * Logs the result at {@code DEBUG} level.
             */
            @Override
            public void onTopicAdded(String path) {
                // A successful add only reaches the log at DEBUG level, so it is silent under
                // default settings.
                LOG.debug("{} - Topic {} added", this, path);
            }

            /**
             * Logs the result at {@code WARN} level.
             */
            @Override
            public void onTopicAddFailed(String path, TopicAddFailReason reason) {
                // Add failures log at WARN with the enum reason, for example EXISTS when the topic
                // was already present. Successful adds stay at DEBUG.
                LOG.warn("{} - Failed to add topic {} : {}", this, path, reason);
            }
        }
    }

    /**
     * Callback for asynchronous {@link
     * TopicControl#addTopic(String, TopicSpecification, Object, AddContextCallback)}
     * operations.
     *
     * @deprecated see {@link #addTopic(String, TopicSpecification)}
     */
    @Deprecated
    interface AddContextCallback<C> extends com.dortaria.diffusion.client.features.ContextCallback<C> {
        /**
         * Called when a topic has been added successfully.
         *
         * @param context the context registered with the callback
         * @param path the path of the topic that was added
         */
        void onTopicAdded(C context, String path);

        /**
         * Called when a topic failed to add.
         *
         * @param context the context registered with the callback
         * @param path the path of the topic that failed to add
         * @param reason the reason for failure
         */
        void onTopicAddFailed(C context, String path, TopicAddFailReason reason);

        /**
         * An {@link AddContextCallback} that logs the above callbacks at
         * {@link Logger#debug(String, Object...)} or
         * {@link Logger#warn(String, Object...)} level.
         *
         */
        class Default<C> extends com.dortaria.diffusion.client.features.ContextCallback.Default<C>
                implements AddContextCallback<C> {
            /**
             * The logger is keyed to this nested class, so logs from it can be enabled or disabled
             * independently of the non-context AddCallback.
             */
            private static final Logger LOG = LoggerFactory.getLogger(AddContextCallback.Default.class);

            /**
             * Logs the result at {@code DEBUG} level.
             */
            @Override
            public void onTopicAdded(C context, String path) {
                LOG.debug("{} - Topic {} added, context={}", this, path, context);
            }

            /**
             * Logs the result at {@code WARN} level.
             */
            @Override
            public void onTopicAddFailed(
                C context,
                String path,
                TopicAddFailReason reason) {

                // A failed add is logged at WARN rather than ERROR. The reason is the
                // TopicAddFailReason enum constant, so the log line names the failure kind,
                // followed by the context.
                LOG.warn(
                    "{} - Failed to add topic {} : {}, context={}",
                    this,
                    path,
                    reason,
                    context);
            }
        }
    }

    /**
     * Callback for {@link TopicControl#remove(java.lang.String, RemovalCallback)}
     * operations.
     *
     * @deprecated see {@link #removeTopics(String)}
     */
    @Deprecated
    interface RemovalCallback extends Callback {
        /**
         * Called when a topic(s) has been removed successfully.
         */
        void onTopicsRemoved();

        /**
         * A {@link RemovalCallback} that logs the above callbacks at
         * {@link Logger#debug(String, Object...)} level.
         *
         */
        class Default extends Callback.Default implements RemovalCallback {
            /**
             * The logger is shared by all instances of this removal callback.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(RemovalCallback.Default.class);

            /**
             * Logs the result at {@code DEBUG} level.
             */
            @Override
            public void onTopicsRemoved() {
                // No count of removed topics is available on this deprecated path, so the log line
                // cannot say how many were removed. TopicRemovalResult supplies that count
                // instead.
                LOG.debug("{} - Removed topic(s)", this);
            }
        }
    }

    /**
     * Callback for {@link TopicControl#remove(java.lang.String, Object, RemovalContextCallback)}
     * operations.
     *
     * @deprecated see {@link #removeTopics(String)}
     */
    @Deprecated
    interface RemovalContextCallback<C> extends ContextCallback<C> {
        /**
         * Called when a topic(s) has been removed successfully.
         *
         * @param context the context registered with the callback
         */
        void onTopicsRemoved(C context);

        /**
         * A {@link RemovalContextCallback} that logs the above callbacks at
         * {@link Logger#debug(String, Object...)} level.
         *
         */
        class Default<C> extends
            ContextCallback.Default<C> implements RemovalContextCallback<C> {
            /**
             * There is one logger for this class regardless of the context type.
             */
            private static final Logger LOG =
                LoggerFactory.getLogger(RemovalContextCallback.Default.class);

            /**
             * Logs the result at {@code DEBUG} level.
             */
            @Override
            public void onTopicsRemoved(C context) {
                // As with the context-free variant, only the context distinguishes one removal
                // from another in the log.
                LOG.debug("{} - Removed topic(s), context={}", this, context);
            }
        }
    }

    /**
     * Handles notifications of missing topics.
     */
    interface MissingTopicNotificationStream extends Stream {
        /**
         * Called when a missing topic notification has been received.
         *
         * @param missingTopicNotification the notification of missing topic
         */
        void onMissingTopic(MissingTopicNotification missingTopicNotification);

        /**
         * Null tolerant implementation of {@link MissingTopicNotificationStream}.
         *
         * <p>Events are ignored unless overridden.
         *
         */
        abstract class Default extends Stream.Default implements MissingTopicNotificationStream {
        }
    }

    /**
     * Handles notifications of missing topics.
     *
     * @deprecated see {@link #addMissingTopicHandler(String, MissingTopicNotificationStream)}
     */
    @Deprecated
    interface MissingTopicHandler extends TopicTreeHandler {
        /**
         * Callback when missing topic request has been received.
         *
         * <p>Notifications include the requesting session id and server names.
         *
         * @param missingTopicNotification the notification of missing topic
         */
        void onMissingTopic(MissingTopicNotification missingTopicNotification);

        /**
         * A {@link TopicTreeHandler} that ignores the above callbacks unless
         * overriden.
         *
         */
        abstract class Default extends TopicTreeHandler.Default implements MissingTopicHandler {
        }
    }

    /**
     * Missing topic notification.
     *
     * <p>Notifications include the requesting session id and server names.
     *
     * @see MissingTopicHandler#onMissingTopic(MissingTopicNotification)
     */
    interface MissingTopicNotification {

        /**
         * Returns session properties for the client session.
         *
         * @return a {@link Map} containing the session properties for the client, may be empty
         */
        Map<String, String> getSessionProperties();

        /**
         * Returns the {@link SessionId} issuing this notification.
         *
         * @return a {@link SessionId}
         */
        default SessionId getSessionId() {
            // The session ID is read from the "$SessionId" entry of the session properties rather
            // than stored separately. If the properties lack that key, the lookup yields null and
            // that null is passed straight to Diffusion.sessionIdFromString. Any implementation
            // that omits the property therefore changes what this default returns.
            return Diffusion.sessionIdFromString(getSessionProperties().get("$SessionId"));
        }

        /**
         * Returns the {@link String} that failed to match a topic.
         *
         * @return the topic path
         * @see #getTopicSelector()
         */
        default String getTopicPath() {
            // The path is derived from the selector's path prefix, not from the full selector
            // expression. A selector that matched several paths reports only its fixed leading
            // part here. Callers wanting the exact expression that failed should use
            // getTopicSelector instead.
            return getTopicSelector().getPathPrefix();
        }

        /**
         * Returns the {@link TopicSelector} that failed to match a topic.
         *
         * @return the topic selector
         */
        TopicSelector getTopicSelector();

        /**
         * Returns the list of servers that handled the client subscription
         * notification.
         *
         * @return list of server names
         */
        List<String> getServerNames();
    }

    /**
     * The result of {@link #removeTopics(String)} or {@link #removeTopics(TopicSelector)}.
     */
    interface TopicRemovalResult {

        /**
         * Get the number of topic trees that were removed
         *
         * @return the number of trees removed
         */
        int getRemovedCount();
    }

    /**
     * Specialized {@link SessionException} thrown as a result of failure to add topics
     */
    class AddTopicException extends SessionException {
        /**
         * Changing this value breaks deserialization of instances written with the old value.
         */
        private static final long serialVersionUID = -7842778740912571614L;

        /**
         * Constructor.
         *
         * @param message contextual message describing the exception
         */
        public AddTopicException(String message) {
            // Subclasses pass their message through here, so catching AddTopicException covers all
            // the add failures declared below.
            super(message);
        }
    }

    /**
     * A topic specification is invalid
     */
    final class InvalidTopicSpecificationException extends AddTopicException {
        /**
         * Fixed so serialized instances stay readable across builds.
         */
        private static final long serialVersionUID = -4737003936657468838L;

        /**
         * Constructor.
         *
         * @param message contextual message describing the exception
         */
        public InvalidTopicSpecificationException(String message) {
            // This is one kind of AddTopicException; a handler for the base type also receives it.
            super(message);
        }
    }

    /**
     * Topic already exists
     */
    final class ExistingTopicException extends AddTopicException {
        /**
         * Keep this value fixed to preserve serialized compatibility.
         */
        private static final long serialVersionUID = 177584683079519534L;

        /**
         * Constructor.
         *
         * @param message contextual message describing the exception
         */
        public ExistingTopicException(String message) {
            // This signals the topic already exists. It is an exception type, separate from the
            // EXISTS result returned by the future-based addTopic.
            super(message);
        }
    }

    /**
     * Invalid topic path
     */
    final class InvalidTopicPathException extends AddTopicException {
        /**
         * Fixed serial version for stable serialization.
         */
        private static final long serialVersionUID = -132560805100117118L;

        /**
         * Constructor.
         *
         * @param message contextual message describing the exception
         */
        public InvalidTopicPathException(String message) {
            // The message carries the reason the path was rejected.
            super(message);
        }
    }

    /**
     * Topic limit reached
     */
    final class TopicLicenseLimitException extends AddTopicException {
        /**
         * Keep this value constant for serialization compatibility.
         */
        private static final long serialVersionUID = 3459583462376598320L;

        /**
         * Constructor.
         *
         * @param message contextual message describing the exception
         */
        public TopicLicenseLimitException(String message) {
            // The topic limit was reached; this matches EXCEEDED_LICENSE_LIMIT in
            // TopicAddFailReason.
            super(message);
        }
    }

    /**
     * Base exception for Incompatible Topic
     */
    abstract class IncompatibleTopicException extends AddTopicException {
        /**
         * The class is abstract, so only concrete subclasses such as
         * IncompatibleExistingTopicException are ever thrown.
         */
        private static final long serialVersionUID = 8083381286283811102L;

        /**
         * Constructor.
         *
         * @param message contextual message describing the exception
         */
        public IncompatibleTopicException(String message) {
            // The constructor is public but only reachable through a subclass, since the class is
            // abstract.
            super(message);
        }
    }

    /**
     * Different topic type/property/definition, may be transient.
     */
    final class IncompatibleExistingTopicException extends IncompatibleTopicException {
        /**
         * Fixed serial version; changing it breaks deserialization of stored instances.
         */
        private static final long serialVersionUID = 5075815951750161358L;

        /**
         * Constructor.
         *
         * @param message contextual message describing the exception
         */
        public IncompatibleExistingTopicException(String message) {
            // The existing topic's type, properties or definition differ from what was requested.
            // The condition may be transient, so retrying can succeed.
            super(message);
        }
    }
}
