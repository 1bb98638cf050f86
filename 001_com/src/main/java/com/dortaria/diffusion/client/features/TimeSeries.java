package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionException;
import com.dortaria.diffusion.datatype.Bytes;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * The time series feature: append and edit the events of time series topics
 * and query them.
 */
public interface TimeSeries extends Feature {

    /**
     * Append a value to a time series topic, timestamped by the server.
     *
     * @param <V> the value type
     * @param topicPath the topic path
     * @param valueClass the value class
     * @param value the value
     * @return a future that completes with the metadata of the new event
     */
    <V> CompletableFuture<EventMetadata> append(String topicPath, Class<V> valueClass, V value);

    /**
     * Append a value to a time series topic with a given timestamp.
     *
     * @param <V> the value type
     * @param topicPath the topic path
     * @param valueClass the value class
     * @param value the value
     * @param timestamp the timestamp of the event
     * @return a future that completes with the metadata of the new event
     */
    <V> CompletableFuture<EventMetadata> append(String topicPath, Class<V> valueClass, V value, Instant timestamp);

    /**
     * Edit an event of a time series topic.
     *
     * @param <V> the value type
     * @param topicPath the topic path
     * @param originalSequence the sequence number of the event to edit
     * @param valueClass the value class
     * @param value the new value
     * @return a future that completes with the metadata of the edit event
     */
    <V> CompletableFuture<EventMetadata> edit(String topicPath, long originalSequence, Class<V> valueClass, V value);

    /**
     * @return the default range query, which selects the values of all events
     */
    RangeQuery<Bytes> rangeQuery();

    /**
     * The metadata of a time series event.
     */
    interface EventMetadata {

        /**
         * @return the sequence number of the event
         */
        long sequence();

        /**
         * @return the server time of the event, in milliseconds since the epoch
         */
        long timestamp();

        /**
         * @return the principal that created the event
         */
        String author();
    }

    /**
     * A time series event: its metadata and value.
     *
     * @param <V> the value type
     */
    interface Event<V> extends EventMetadata {

        /**
         * @return the value of the event
         */
        V value();

        /**
         * @return the metadata of the original event that this event edits,
         *         or the metadata of this event if it is not an edit
         */
        EventMetadata originalEvent();

        /**
         * @return true if this event is an edit of another event
         */
        boolean isEditEvent();
    }

    /**
     * A query of a range of events of a time series topic.
     *
     * @param <V> the value type
     */
    interface RangeQuery<V> {

        /**
         * @param <T> the new value type
         * @param valueClass the class to read event values as
         * @return a query like this one that reads values as the class
         */
        <T> RangeQuery<T> as(Class<T> valueClass);

        /**
         * Run the query against a topic.
         *
         * @param topicPath the path of the time series topic
         * @return a future that completes with the result
         */
        CompletableFuture<QueryResult<V>> selectFrom(String topicPath);
    }

    /**
     * The result of a range query.
     *
     * @param <V> the value type
     */
    interface QueryResult<V> {

        /**
         * @return the number of events selected, which may exceed the number returned
         */
        long selectedCount();

        /**
         * @return the events returned
         */
        List<Event<V>> events();

        /**
         * @return the structure of the event stream
         */
        StreamStructure getStreamStructure();

        /**
         * The structure of the events a query returns.
         */
        enum StreamStructure {
            /**
             * The events are values: original events, each replaced by its latest edit.
             */
            VALUE_EVENT_STREAM,

            /**
             * The events are edits: original events followed by their edits.
             */
            EDIT_EVENT_STREAM
        }
    }

    /**
     * Exception indicating that no time series event was found.
     */
    final class NoSuchEventException extends SessionException {

        /**
         * Fixed, so serialised instances stay readable across builds of this nested class.
         */
        private static final long serialVersionUID = -7424871298312046413L;

        /**
         * Constructor.
         *
         * @param message the exception message
         */
        public NoSuchEventException(String message) {
            // The message is passed to SessionException unchanged.
            super(message);
        }
    }
}
