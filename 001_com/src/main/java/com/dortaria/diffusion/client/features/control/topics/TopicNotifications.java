package com.dortaria.diffusion.client.features.control.topics;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;

import java.util.concurrent.CompletableFuture;

/**
 * Feature that notifies a session of topics being added, removed, selected or deselected.
 */
public interface TopicNotifications extends Feature {

    /**
     * Registers a listener.
     *
     * @param listener the listener
     * @return a future that completes with the registration, through which topics are selected
     */
    CompletableFuture<NotificationRegistration> addListener(TopicNotificationListener listener);

    /**
     * Receives topic notifications.
     */
    interface TopicNotificationListener extends Stream {

        /**
         * Notifies an event of a selected topic.
         *
         * @param topicPath the topic path
         * @param specification the topic specification
         * @param type the event
         */
        void onTopicNotification(String topicPath, TopicSpecification specification, NotificationType type);

        /**
         * Notifies an event of an unselected descendant of a selected topic.
         *
         * @param topicPath the topic path
         * @param type the event
         */
        void onDescendantNotification(String topicPath, NotificationType type);

        /**
         * The kind of topic notification.
         */
        enum NotificationType {
            /** The topic was added. */
            ADDED,
            /** The topic was selected. */
            SELECTED,
            /** The topic was removed. */
            REMOVED,
            /** The topic was deselected. */
            DESELECTED
        }
    }

    /**
     * The registration of a listener, through which it selects topics.
     */
    interface NotificationRegistration {

        /**
         * @param selector the topics to select
         * @return a future that completes when done
         */
        CompletableFuture<?> select(TopicSelector selector);

        /**
         * @param selector the topics to select, as a selector expression
         * @return a future that completes when done
         */
        CompletableFuture<?> select(String selector);

        /**
         * @param selector the topics to deselect
         * @return a future that completes when done
         */
        CompletableFuture<?> deselect(TopicSelector selector);

        /**
         * @param selector the topics to deselect, as a selector expression
         * @return a future that completes when done
         */
        CompletableFuture<?> deselect(String selector);

        /**
         * Closes the registration.
         *
         * @return a future that completes when done
         */
        CompletableFuture<?> close();
    }
}
