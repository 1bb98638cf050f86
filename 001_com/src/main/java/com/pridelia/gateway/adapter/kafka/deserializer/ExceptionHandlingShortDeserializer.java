package com.pridelia.gateway.adapter.kafka.deserializer;

import net.jcip.annotations.Immutable;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.ShortDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.apache.kafka.common.serialization.Deserializer} which is similar
 * to {@link org.apache.kafka.common.serialization.ShortDeserializer}
 * but allows Kafka consumer to handle deserialization exceptions by returning
 * {@code null} instead of throwing an exception.
 */
@Immutable
public final class ExceptionHandlingShortDeserializer extends ShortDeserializer {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandlingShortDeserializer.class);

    /**
     * A malformed payload is logged and mapped to null, so it looks like a record with no value.
     * Only SerializationException is handled.
     */
    @Override
    public Short deserialize(String topic, byte[] data) {
        try {
            return super.deserialize(topic, data);
        }
        catch (SerializationException ex) {
            LOG.error("Failed to deserialize data for topic {}", topic, ex);
            return null;
        }
    }
}
