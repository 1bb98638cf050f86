/*
 * Keeps the latest serialized value of a topic whose values are decoded with a DataType, and
 * routes each full value or binary delta to the stream proxies that can read it. The constructor
 * drops incompatible proxies before handing the set to the base class. handleValue forwards the
 * previously held bytes with the new ones, then stores the new bytes unless the DONT_RETAIN_VALUE
 * property is true. handleDelta applies a delta to the stored bytes, so it needs an earlier
 * retained value. The overridden valueStreamOnValue and valueStreamOnDelta decode the old and new
 * bytes into each proxy's value class, reporting INVALID_DATA to a proxy whose conversion fails.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.DeltaType;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.timeseries.datatype.TimeSeriesEventDataType;

import org.slf4j.Logger;

/**
 * A cache of data type topic state and the data type route.
 *
 */
@InboundThreadOnly
class DataTypeTopicCacheEntry<T> extends TopicCacheEntryImpl {

    /**
     * Event stream proxies are tested first, so they are judged only by topic type (TIME_SERIES),
     * never by their value class; value proxies are judged by the data type; any other proxy kind
     * is accepted.
     */
    private static boolean isCompatibleStream(
        DataType<?> dataType,
        StreamProxy streamProxy,
        TopicSpecification topicSpecification) {
        if (streamProxy instanceof TimeSeriesEventStreamProxy<?>) {
            return topicSpecification.getType() == TopicType.TIME_SERIES;
        } else if (streamProxy instanceof ValueStreamProxy<?>) {
            return isCompatibleStream(dataType, (ValueStreamProxy<?>) streamProxy);
        } else {
            return true;
        }
    }

    /**
     * With a time series event data type, the check is whether the event's value, not the whole
     * event, can be read as the proxy's value class.
     */
    private static <V> boolean isCompatibleStream(DataType<?> dataType, ValueStreamProxy<V> streamProxy) {
        if (dataType instanceof TimeSeriesEventDataType) {
            return isCompatibleStream((TimeSeriesEventDataType<?>) dataType, streamProxy);
        } else {
            return dataType.canReadAs(streamProxy.getValueClass());
        }
    }

    private static <V> boolean isCompatibleStream(TimeSeriesEventDataType<?> dataType, ValueStreamProxy<V> streamProxy) {
        return dataType.canReadEventValueAs(streamProxy.getValueClass());
    }

    private static final Logger LOG = I18nLogger.getLogger(DataTypeTopicCacheEntry.class);

    private final DataType<T> dataType;
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so an absent property or
     * any other text keeps values retained.
     */
    private final boolean dontRetainValue;
    /**
     * Null until the first value arrives, and stays null forever when dontRetainValue is set.
     */
    private IBytes value;

    /**
     * Constructor.
     *
     * @param topicPath The topic path.
     * @param topicSpecification The topic specification.
     * @param dataType The {@link DataType}.
     * @param unfilteredProxies The initial stream proxies.
     */
    DataTypeTopicCacheEntry(
        String topicPath,
        TopicSpecification topicSpecification,
        DataType<T> dataType,
        ImmutableSet<StreamProxy> unfilteredProxies) {

        // The predicate is negated because without removes matching proxies, so only compatible
        // ones reach the base class.
        super(
            topicPath,
            topicSpecification,
            unfilteredProxies.without(s -> !isCompatibleStream(dataType, s, topicSpecification)));
        this.value = null;
        this.dataType = dataType;
        this.dontRetainValue =
            Boolean.parseBoolean(topicSpecification.getProperties().get("DONT_RETAIN_VALUE"));
    }

    @Override
    public final void handleValue(
        DataTypes dataTypes,
        IBytes data,
        ImmutableSet<StreamProxy> fallbackStreamProxies) {

        // Pass on the value
        notifyValue(dataTypes, value, data, fallbackStreamProxies);

        // The old value has already been passed on, so the first notification gets null as old
        // value; with DONT_RETAIN_VALUE every value gets null as old value and any delta fails at
        // the null check below.
        if (!dontRetainValue) {
            value = data;
        }
    }

    @Override
    public final void handleDelta(
        DataTypes dataTypes,
        IBytes data,
        ImmutableSet<StreamProxy> fallbackStreamProxies) {

        final IBytes oldValue = value;

        // A delta with nothing to apply it to is reported to the fallback proxies as
        // COMMUNICATION_FAILURE and the cache is left unchanged.
        if (oldValue == null) {
            LOG.error("TOPIC_CACHE_DELTA_NO_VALUE", this);
            notifyError(fallbackStreamProxies, ErrorReason.COMMUNICATION_FAILURE);
            return;
        }

        BinaryDelta binaryDelta;
        try {
            final DeltaType<Bytes, BinaryDelta> deltaType = dataType.serializedBinaryDeltaType();
            binaryDelta = deltaType.readDelta(data);
            // If readDelta or apply throws, the assignment is skipped, so value keeps the previous
            // bytes while the proxies receive INVALID_DATA.
            value = IBytes.toIBytes(deltaType.apply(value, binaryDelta));
        } catch (InvalidDataException e) {
            LOG.error("TOPIC_CACHE_CANT_APPLY_DELTA", this, e);
            notifyError(fallbackStreamProxies, ErrorReason.INVALID_DATA);
            return;
        }

        // Notify
        notifyDelta(dataTypes, data, binaryDelta, oldValue, value, fallbackStreamProxies);
    }

    /**
     * Returns the retained bytes, or null when nothing has been retained.
     */
    @Override
    protected final IBytes currentValue() {
        return value;
    }

    @Override
    protected <V> boolean isCompatibleStream(
        ValueStreamProxy<V> streamProxy,
        TopicSpecification specification) {

        return isCompatibleStream(dataType, streamProxy);
    }

    @Override
    protected final <V> void valueStreamOnValue(
        DataTypes dataTypes,
        ValueStreamProxy<V> streamProxy,
        String path,
        TopicSpecification specification,
        IBytes oldValue,
        IBytes newValue) {

        final Class<? extends V> valueClass = streamProxy.getValueClass();

        V oldV;
        V newV;
        try {
            // A plain value proxy on a time series topic: the whole event is decoded, then its
            // value is read as the proxy's class.
            if (isDeserializeAsTimeSeriesEvent(dataType, streamProxy)) {
                final TimeSeriesEventDataType<?> tsDatatype = (TimeSeriesEventDataType<?>) dataType;
                // Old value is null for the first value and whenever values are not retained, so
                // it is decoded only when present.
                oldV = (oldValue != null) ? getEventValue(tsDatatype, valueClass, oldValue) : null;
                newV = getEventValue(tsDatatype, valueClass, newValue);
            } else {
                final DataType<?> actualDatatype;
                // An event stream proxy gets an event data type built from its own event value
                // class, looked up in dataTypes, instead of the topic's data type.
                if (streamProxy instanceof TimeSeriesEventStreamProxy<?>) {
                    final Class<?> eventValueClass =
                        ((TimeSeriesEventStreamProxy<?>) streamProxy).getEventValueClass();
                    actualDatatype = TimeSeriesEventDataType.create(dataTypes.getByClass(eventValueClass));
                } else {
                    actualDatatype = dataType;
                }

                oldV = (oldValue != null) ? actualDatatype.readAs(valueClass, oldValue) : null;
                newV = actualDatatype.readAs(valueClass, newValue);
            }
        } catch (IllegalArgumentException | InvalidDataException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("TOPIC_CACHE_CANT_CONVERT_VALUE", valueClass, getTopicPath(), e);
            }
            streamProxy.onError(ErrorReason.INVALID_DATA);
            return;
        }

        streamProxy.onValue(path, specification, oldV, newV);
    }

    @Override
    protected final <V> void valueStreamOnDelta(
        DataTypes dataTypes,
        ValueStreamProxy<V> streamProxy,
        String path,
        TopicSpecification specification,
        BinaryDelta delta,
        IBytes oldValue,
        IBytes newValue) {

        final Class<? extends V> valueClass = streamProxy.getValueClass();

        V oldV;
        V newV;
        try {
            if (isDeserializeAsTimeSeriesEvent(dataType, streamProxy)) {
                final TimeSeriesEventDataType<?> tsDatatype = (TimeSeriesEventDataType<?>) dataType;
                // No null check here, because handleDelta returns early when there is no old
                // value.
                oldV = getEventValue(tsDatatype, valueClass, oldValue);
                newV = getEventValue(tsDatatype, valueClass, newValue);
            } else {
                final DataType<?> actualDatatype;
                if (streamProxy instanceof TimeSeriesEventStreamProxy<?>) {
                    final Class<?> eventValueClass =
                        ((TimeSeriesEventStreamProxy<?>) streamProxy).getEventValueClass();
                    actualDatatype = TimeSeriesEventDataType.create(dataTypes.getByClass(eventValueClass));
                } else {
                    actualDatatype = dataType;
                }

                oldV = actualDatatype.readAs(valueClass, oldValue);
                newV = actualDatatype.readAs(valueClass, newValue);
            }
        } catch (IllegalArgumentException | InvalidDataException e) {
            if (LOG.isErrorEnabled()) {
                LOG.error("TOPIC_CACHE_CANT_CONVERT_VALUE", valueClass, getTopicPath(), e);
            }
            streamProxy.onError(ErrorReason.INVALID_DATA);
            return;
        }

        streamProxy.onDelta(path, specification, delta, oldV, newV);
    }

    /**
     * Decodes the serialized event, then converts the event's value to the requested class.
     */
    private static <V, U> V getEventValue(
        TimeSeriesEventDataType<U> timeSeriesEventDataType,
        Class<? extends V> valueClass,
        IBytes event) {

        final TimeSeries.Event<U> e = timeSeriesEventDataType.readValue(event);
        return timeSeriesEventDataType.readEventValueAs(valueClass, e);
    }

    /**
     * True only when the topic's type is a time series event type and the proxy expects plain
     * values rather than events.
     */
    private static boolean isDeserializeAsTimeSeriesEvent(DataType<?> dataType, ValueStreamProxy<?> streamProxy) {
        return dataType instanceof TimeSeriesEventDataType
            && !(streamProxy instanceof TimeSeriesEventStreamProxy<?>);
    }
}
