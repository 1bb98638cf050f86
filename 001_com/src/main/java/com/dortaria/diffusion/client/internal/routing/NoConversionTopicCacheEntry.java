/*
 * Routes a topic's raw bytes without decoding them and without caching anything. The constructor
 * keeps only value proxies whose value class is exactly Bytes or IBytes, plus every non-value
 * proxy. handleValue and handleDelta pass the received bytes straight on with no old value and,
 * for deltas, no decoded delta, and currentValue always returns null. The value hooks cast the
 * bytes to the proxy's type, relying on that filter.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.datatype.Bytes;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

/**
 * A cache of no-conversion topic state and the no-conversion route.
 *
 */
@InboundThreadOnly
final class NoConversionTopicCacheEntry extends TopicCacheEntryImpl {

    private static boolean isCompatibleStream(StreamProxy streamProxy) {
        if (streamProxy instanceof ValueStreamProxy) {
            return isCompatibleStream((ValueStreamProxy<?>) streamProxy);
        } else {
            return true;
        }
    }

    private static <V> boolean isCompatibleStream(ValueStreamProxy<V> streamProxy) {
        final Class<? extends V> valueClass = streamProxy.getValueClass();
        // Exact class equality: a proxy asking for Object or any other type, even a supertype of
        // Bytes, is rejected.
        return Bytes.class.equals(valueClass) || IBytes.class.equals(valueClass);
    }

    /**
     * Constructor.
     *
     * @param topicPath The topic path.
     * @param topicSpecification The topics details.
     * @param unfilteredProxies The initial stream proxies.
     */
    NoConversionTopicCacheEntry(
        String topicPath,
        TopicSpecification topicSpecification,
        ImmutableSet<StreamProxy> unfilteredProxies) {

        super(
            topicPath,
            topicSpecification,
            unfilteredProxies.without(s -> !isCompatibleStream(s)));
    }

    @Override
    public void handleValue(
        DataTypes dataTypes,
        IBytes data,
        ImmutableSet<StreamProxy> fallbackStreamProxies) {

        // Old value is null because no value is ever retained.
        notifyValue(dataTypes, null, data, fallbackStreamProxies);
    }

    @Override
    public void handleDelta(
        DataTypes dataTypes,
        IBytes data,
        ImmutableSet<StreamProxy> fallbackStreamProxies) {

        // The raw bytes are passed as the delta data and as the new value; the decoded delta and
        // the old value are null.
        notifyDelta(dataTypes, data, null, null, data, fallbackStreamProxies);
    }

    @Override
    protected IBytes currentValue() {
        return null;
    }

    @Override
    protected <V> boolean isCompatibleStream(
        ValueStreamProxy<V> streamProxy,
        TopicSpecification specification) {

        return isCompatibleStream(streamProxy);
    }

    @Override
    protected <V> void valueStreamOnValue(
        DataTypes dataTypes,
        ValueStreamProxy<V> streamProxy,
        String path,
        TopicSpecification specification,
        IBytes oldValue,
        IBytes newValue) {

        // These unchecked casts do no check at run time; correctness relies on the filter
        // admitting only Bytes or IBytes value classes.
        @SuppressWarnings("unchecked")
        V typedOldValue = (V) oldValue;
        @SuppressWarnings("unchecked")
        V typedNewValue = (V) newValue;

        streamProxy.onValue(path, specification, typedOldValue, typedNewValue);
    }

    @Override
    protected <V> void valueStreamOnDelta(
        DataTypes dataTypes,
        ValueStreamProxy<V> streamProxy,
        String path,
        TopicSpecification specification,
        BinaryDelta delta,
        IBytes oldValue,
        IBytes newValue) {

        // Same unchecked casts as for values; the delta is passed on unchanged to the proxy.
        @SuppressWarnings("unchecked")
        V typedOldValue = (V) oldValue;
        @SuppressWarnings("unchecked")
        V typedNewValue = (V)newValue;

        streamProxy.onDelta(path, specification, delta, typedOldValue, typedNewValue);
    }
}
