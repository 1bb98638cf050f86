/*
 * Wraps a topic stream and forwards the raw value and delta bytes with no conversion. A closed
 * proxy drops callbacks. Exceptions from the stream are logged and not thrown, so the routing loop
 * keeps delivering to the remaining streams.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.features.Topics;
import com.dortaria.diffusion.client.features.impl.InternalTopics;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.threads.InboundThreadOnly;

@InboundThreadOnly
final class TopicStreamProxy extends StreamProxyImpl {

    private final InternalTopics.TopicStream theStream;

    TopicStreamProxy(InternalTopics.TopicStream stream) {
        theStream = stream;
    }

    @Override
    public Topics.SubscriberStream getStream() {
        return theStream;
    }

    /**
     * The bytes are handed on as received, and no old value is given.
     */
    void onValue(String topicPath, TopicSpecification specification, IBytes content) {
        if (!isClosed()) {
            try {
                theStream.onValue(topicPath, specification, content);
            }
            catch (Exception ex) {
                logStreamException(ex);
            }
        }
    }

    /**
     * The content received here is the per-stream copy made by the cache entry.
     */
    void onDelta(String topicPath, TopicSpecification specification, IBytes content) {
        if (!isClosed()) {
            try {
                theStream.onDelta(topicPath, specification, content);
            }
            catch (Exception ex) {
                logStreamException(ex);
            }
        }
    }
}
