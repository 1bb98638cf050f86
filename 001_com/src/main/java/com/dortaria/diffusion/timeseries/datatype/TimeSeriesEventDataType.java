/*
 * Converts time series events to bytes and back, passing each event's value to a delegate
 * DataType. The layout is one type byte, then the original event's metadata for edit events only,
 * then the event's own metadata, then the delegate's value bytes as a byte array. The constructor
 * binds eventToBytes and bytesToEvent to the delegate's toBytes and readValue and hands them to
 * AbstractDataType. Both eventToBytes and the public writeValue use the static writeValue, so they
 * produce the same layout. bytesToEvent reads fields back in that order.
 */
package com.dortaria.diffusion.timeseries.datatype;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.internal.AbstractDataType;
import com.dortaria.diffusion.io.bytes.ArrayIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.timeseries.event.EventImpl;
import com.dortaria.diffusion.timeseries.event.EventMetadataImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * The data type used to serialise {@link TimeSeries.Event}s.
 *
 * @param <V>
 *            the type of the event's value
 */
@Immutable
public final class TimeSeriesEventDataType<V>
    extends AbstractDataType<TimeSeries.Event<V>, ArrayIBytes> {

    /**
     * Tag bytes written first by writeValue and switched on by bytesToEvent, so writer and reader
     * must agree on them.
     */
    private static final byte ORIGINAL_EVENT = 0;
    private static final byte EDIT_EVENT = 1;

    private final DataType<V> delegate;

    /**
     * Creates a new instance using a given {@link DataType} to delegate to to
     * convert the actual value in the time series.
     *
     * @param delegate the data type of the event values
     * @return a new instance
     */
    public static <V> TimeSeriesEventDataType<V> create(DataType<V> delegate) {
        // The type name is the delegate's name with a prefix: a delegate named "json" gives
        // "timeseriesevent-json".
        return new TimeSeriesEventDataType<>("timeseriesevent-" + delegate.getTypeName(), delegate);
    }

    public TimeSeriesEventDataType(String typeName, DataType<V> delegate) {
        // The lambdas capture the delegate, so every conversion through AbstractDataType uses the
        // delegate's value encoding.
        super(
            typeName,
            TimeSeries.Event.class,
            ArrayIBytes.class,
            ArrayIBytes::toArrayIBytes,
            e -> eventToBytes(delegate::toBytes, e),
            b -> bytesToEvent(delegate::readValue, b),
            Collections.emptyMap(),
            true);

        this.delegate = delegate;
    }

    @Override
    public void writeValue(TimeSeries.Event<V> value, OutputStream out) throws IOException {
        // Rejected here because the static writeValue calls methods on the event and would
        // otherwise fail with a less clear error.
        if (value == null) {
            throw new IllegalArgumentException(this + " cannot write null");
        }
        writeValue(delegate::toBytes, value, out);
    }

    /**
     * Accepts every event without checks; null is rejected only when writing or converting.
     */
    @Override
    public void validate(TimeSeries.Event<V> value) {/* no-op */}

    private static <V> ArrayIBytes eventToBytes(Function<V, Bytes> valueToBytes, TimeSeries.Event<V> event) {

        if (event == null) {
            throw new IllegalArgumentException("Cannot convert null event to Bytes");
        }

        final IBytesOutputStream out = IBytesOutputStreamImpl.forThread();

        try {
            writeValue(valueToBytes, event, out);
        } catch (IOException e) {
            // Wraps IOException in an AssertionError so the conversion lambda throws no checked
            // exception.
            throw new AssertionError(e);
        }

        return ArrayIBytes.toArrayIBytes(out.toIBytes());
    }

    private static <V> void writeValue(Function<V, Bytes> valueToBytes, TimeSeries.Event<V> event, OutputStream out)
            throws IOException {
        // Edit events put the original event's metadata before their own, which is the order
        // readEditEvent reads them in.
        if (event.isEditEvent()) {
            EncodedDataCodec.writeByte(out, EDIT_EVENT);
            EventMetadataImpl.writeMetadata(out, event.originalEvent());
        }
        else {
            EncodedDataCodec.writeByte(out, ORIGINAL_EVENT);
        }
        EventMetadataImpl.writeMetadata(out, event);
        // The value is serialised by the delegate and then written after the metadata.
        final Bytes serialisedValue = valueToBytes.apply(event.value());
        EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(serialisedValue));
    }

    private static <V> TimeSeries.Event<V> bytesToEvent(Function<Bytes, V> bytesToValue, ArrayIBytes b) {

        final InputStream in = new ByteArrayInputStream(b.bytes());

        try {
            // An unknown tag raises InvalidDataException, and any IOException from reading is
            // wrapped in the same exception type.
            final byte eventType = EncodedDataCodec.readByte(in);

            switch (eventType) {
            case ORIGINAL_EVENT:
                return readOriginalEvent(bytesToValue, in);
            case EDIT_EVENT:
                return readEditEvent(bytesToValue, in);
            default:
                throw new InvalidDataException("Unrecognized event type: " + eventType);
            }

        }
        catch (IOException e) {
            throw new InvalidDataException(e);
        }
    }

    /**
     * @see {@link TimeSeries.Event#canReadValueAs(Class)}
     */
    public <T> boolean canReadEventValueAs(Class<T> otherValueClass) {
        // Whether a value can be read as another class depends only on the delegate.
        return delegate.canReadAs(otherValueClass);
    }

    /**
     * @see {@link TimeSeries.Event#readValueAs(Class)}
     */
    public <T> T readEventValueAs(Class<T> classOfT, TimeSeries.Event<V> event) {
        // Serialises the value again with the delegate and reads those bytes as T.
        return delegate.readAs(classOfT, delegate.toBytes(event.value()));
    }

    private static <V> TimeSeries.Event<V> readOriginalEvent(Function<Bytes, V> bytesToValue, InputStream in)
            throws IOException {

        final EventMetadataImpl metadata = EventMetadataImpl.readMetadata(in);
        final V value = bytesToValue.apply(IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));

        // An original event passes its own metadata as both current and original, so it is treated
        // as its own original.
        return EventImpl.createEvent(metadata, metadata, value);
    }

    private static <V> TimeSeries.Event<V> readEditEvent(Function<Bytes, V> bytesToValue, InputStream in)
            throws IOException {

        // The original metadata must be read before the edit's own metadata to match the write
        // order.
        final EventMetadataImpl originalEvent = EventMetadataImpl.readMetadata(in);
        final EventMetadataImpl metadata = EventMetadataImpl.readMetadata(in);
        final V value = bytesToValue.apply(IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));

        return EventImpl.createEvent(metadata, originalEvent, value);
    }
}
