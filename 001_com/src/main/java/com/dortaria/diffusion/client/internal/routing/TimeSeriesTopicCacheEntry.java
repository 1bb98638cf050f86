/*
 * Specializes the data-type entry for time series topics by wrapping the event value type in a
 * TimeSeriesEventDataType for the superclass. Proxies are filtered twice at construction: this
 * class first removes event stream proxies that are on a non time series topic or cannot read the
 * event value type, then the superclass filters the remaining set against the event data type.
 * Later compatibility checks test event stream proxies against the stored event value type and
 * defer to the superclass for other value proxies.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

/**
 * A cache of time series topic state and the time series route.
 *
 * @param <T> the time series event value type
 */
@InboundThreadOnly
final class TimeSeriesTopicCacheEntry<T> extends DataTypeTopicCacheEntry<TimeSeries.Event<T>> {

    private static boolean isCompatibleStream(DataType<?> eventValueType, StreamProxy streamProxy, TopicSpecification specification) {
        if (streamProxy instanceof TimeSeriesEventStreamProxy<?>) {
            // Both the topic type and the event value class must match; non-event proxies pass
            // here and are checked by the superclass.
            return specification.getType() == TopicType.TIME_SERIES &&
                isCompatibleTimeSeriesEventStreamProxy(eventValueType, (TimeSeriesEventStreamProxy<?>) streamProxy);
        } else {
            return true;
        }
    }

    private static <V> boolean isCompatibleTimeSeriesEventStreamProxy(
        DataType<?> eventValueType,
        TimeSeriesEventStreamProxy<V> streamProxy) {

        // Compares the event value data type with the class the proxy wants for event values.
        return eventValueType.canReadAs(streamProxy.getEventValueClass());
    }

    private final DataType<T> eventValueType;

    /**
     * Constructor.
     *
     * @param topicPath The topic path.
     * @param topicSpecification The topics details.
     * @param eventValueType The {@link DataType} of time series events.
     * @param unfilteredProxies The initial stream proxies.
     */
    TimeSeriesTopicCacheEntry(
        String topicPath,
        TopicSpecification topicSpecification,
        DataType<T> eventValueType,
        ImmutableSet<StreamProxy> unfilteredProxies) {

        super(
            topicPath,
            topicSpecification,
            TimeSeriesEventDataType.create(eventValueType),
            unfilteredProxies.without(s ->
                !isCompatibleStream(eventValueType, s, topicSpecification)));
        // Held so later compatibility checks can use the event value type, which the superclass
        // only sees wrapped.
        this.eventValueType = eventValueType;
    }

    @Override
    protected <V> boolean isCompatibleStream(
        ValueStreamProxy<V> streamProxy,
        TopicSpecification specification) {
        
        // Unlike the constructor filter, this check does not test the topic type, only the event
        // value class.
        if (streamProxy instanceof TimeSeriesEventStreamProxy) {
            return isCompatibleTimeSeriesEventStreamProxy(eventValueType, (TimeSeriesEventStreamProxy<?>) streamProxy);
        } else {
            return super.isCompatibleStream(streamProxy, specification);
        }
    }
}
