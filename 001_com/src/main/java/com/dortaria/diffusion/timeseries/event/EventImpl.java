package com.dortaria.diffusion.timeseries.event;

import com.dortaria.diffusion.client.features.TimeSeries;

import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link TimeSeries.Event}. An original event is its own original event; an
 * edit event refers to the event it edits.
 *
 * @param <V> the value type
 */
@Immutable
public final class EventImpl<V> implements TimeSeries.Event<V> {

    private final EventMetadataImpl theMetadata;
    private final EventMetadataImpl theOriginalEvent;
    private final V theValue;

    /**
     * The value may be null, but both metadata objects are required. For an original event the two
     * metadata arguments are the same object.
     */
    private EventImpl(EventMetadataImpl metadata, EventMetadataImpl originalEvent, V value) {
        theMetadata = Objects.requireNonNull(metadata, "metadata is null");
        theOriginalEvent = Objects.requireNonNull(originalEvent, "originalEvent is null");
        theValue = value;
    }

    /**
     * Creates an event.
     *
     * @param <V> the value type
     * @param metadata the metadata of the event
     * @param originalEvent the metadata of the event edited, or {@code metadata} for an original
     *        event
     * @param value the value
     * @return the event
     */
    public static <V> EventImpl<V> createEvent(EventMetadataImpl metadata, EventMetadataImpl originalEvent, V value) {
        return new EventImpl<>(metadata, originalEvent, value);
    }

    /**
     * Creates an event with the same metadata and a converted value.
     *
     * @param <T> the new value type
     * @param converter converts the value
     * @return the event
     */
    public <T> EventImpl<T> withValue(Function<? super V, ? extends T> converter) {
        // The converter runs once, here. Metadata and original event are carried over unchanged,
        // so an edit event stays an edit event after conversion.
        return new EventImpl<>(theMetadata, theOriginalEvent, converter.apply(theValue));
    }

    /**
     * @return the metadata of this event
     */
    public EventMetadataImpl metadata() {
        return theMetadata;
    }

    @Override
    public long sequence() {
        return theMetadata.sequence();
    }

    @Override
    public long timestamp() {
        return theMetadata.timestamp();
    }

    @Override
    public String author() {
        return theMetadata.author();
    }

    @Override
    public V value() {
        return theValue;
    }

    @Override
    public EventMetadataImpl originalEvent() {
        return theOriginalEvent;
    }

    @Override
    public boolean isEditEvent() {
        // Only sequences are compared. Metadata with the same sequence but a different timestamp
        // or author still makes this an original event.
        return theOriginalEvent.sequence() != theMetadata.sequence();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EventImpl)) {
            return false;
        }
        final EventImpl<?> other = (EventImpl<?>) o;
        return theMetadata.equals(other.theMetadata) &&
            theOriginalEvent.equals(other.theOriginalEvent) &&
            Objects.equals(theValue, other.theValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theMetadata, theOriginalEvent, theValue);
    }

    @Override
    public String toString() {
        // An original event prints as Event[metadata, value=...]. An edit event prints as
        // EditEvent[...] and also includes original=....
        return (isEditEvent() ? "EditEvent[" : "Event[") + theMetadata +
            (isEditEvent() ? ", original=" + theOriginalEvent : "") +
            ", value=" + theValue + ']';
    }
}
