/*
 * Wraps a typed value stream along with the value class it asked for, which callers read through
 * getValueClass. Values arrive already converted to the stream's type. Exceptions thrown by the
 * stream are logged instead of propagated.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.BinaryDelta;
import com.dortaria.diffusion.threads.InboundThreadOnly;

@InboundThreadOnly
class ValueStreamProxy<V> extends StreamProxyImpl {

    private final Class<? extends V> valueClass;

    private final Topics.ValueStream<V> theStream;

    /**
     * Constructor
     */
    ValueStreamProxy(Class<? extends V> valueClass, Topics.ValueStream<V> stream) {
        this.valueClass = valueClass;
        theStream = stream;
    }

    @Override
    public final Topics.SubscriberStream getStream() {
        return theStream;
    }

    /**
     * Once the proxy is closed, this call does nothing.
     */
    final void onValue(String topicPath, TopicSpecification topicSpecification, V oldValue, V newValue) {
        if (!this.isClosed()) {
            try {
                theStream.onValue(topicPath, topicSpecification, oldValue, newValue);
            }
            catch (Exception ex) {
                logStreamException(ex);
            }
        }
    }

    /**
     * The delta is not passed on, so the stream gets the same old and new values it would get from
     * a full value.
     */
    final void onDelta(String topicPath, TopicSpecification topicSpecification, BinaryDelta delta, V oldValue, V newValue) {
        onValue(topicPath, topicSpecification, oldValue, newValue);
    }

    final Class<? extends V> getValueClass() {
        return valueClass;
    }
}
