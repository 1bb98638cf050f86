package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * Proxy for a stream of time series events; values are decoded as events whose values are of
 * the stream's event value class.
 *
 * @param <V> the event value type
 */
@InboundThreadOnly
final class TimeSeriesEventStreamProxy<V> extends ValueStreamProxy<TimeSeries.Event<V>> {

    private final Class<? extends V> eventValueClass;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    TimeSeriesEventStreamProxy(Class<? extends V> eventValueClass, Topics.ValueStream<TimeSeries.Event<V>> stream) {
        // The raw cast is needed because Event.class cannot be typed as Class<Event<V>>. The
        // element type of the events is kept separately in eventValueClass.
        super((Class) TimeSeries.Event.class, stream);
        this.eventValueClass = eventValueClass;
    }

    /**
     * @return the event value class
     */
    Class<? extends V> getEventValueClass() {
        return eventValueClass;
    }
}
