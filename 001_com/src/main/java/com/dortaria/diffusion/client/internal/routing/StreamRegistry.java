package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.topics.TopicSelector;

/**
 * The topic streams of a session.
 */
public interface StreamRegistry {

    /**
     * @param <V> the value type
     * @param filter the topics
     * @param valueClass the value class
     * @param stream the stream
     */
    <V> void addStream(TopicSelector filter, Class<? extends V> valueClass, Topics.ValueStream<V> stream);

    /**
     * @param filter the topics
     * @param stream the stream
     */
    void addStream(TopicSelector filter, InternalTopics.TopicStream stream);

    /**
     * @param <V> the value type
     * @param valueClass the value class
     * @param stream the stream, for topics that no other stream of the type receives
     */
    <V> void addFallbackStream(Class<? extends V> valueClass, Topics.ValueStream<V> stream);

    /**
     * @param <V> the event value type
     * @param filter the topics
     * @param eventValueClass the event value class
     * @param stream the stream
     */
    <V> void addTimeSeriesStream(
        TopicSelector filter,
        Class<? extends V> eventValueClass,
        Topics.ValueStream<TimeSeries.Event<V>> stream);

    /**
     * Remove a stream from every selector it was added for.
     *
     * @param stream the stream
     */
    void removeStream(Stream stream);
}
