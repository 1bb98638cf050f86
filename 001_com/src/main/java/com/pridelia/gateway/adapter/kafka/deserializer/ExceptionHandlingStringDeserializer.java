package com.pridelia.gateway.adapter.kafka.deserializer;

import net.jcip.annotations.Immutable;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.apache.kafka.common.serialization.Deserializer} which is similar
 * to {@link org.apache.kafka.common.serialization.StringDeserializer}
 * but allows Kafka consumer to handle deserialization exceptions by returning
 * {@code null} instead of throwing an exception.
 */
@Immutable
public final class ExceptionHandlingStringDeserializer extends StringDeserializer {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandlingStringDeserializer.class);

    /**
     * Decoding errors surfaced as SerializationException are logged and mapped to null. Other
     * exceptions still reach the caller unchanged.
     */
    @Override
    public String deserialize(String topic, byte[] data) {
        try {
            return super.deserialize(topic, data);
        }
        catch (SerializationException ex) {
            LOG.error("Failed to deserialize data for topic {}", topic, ex);
            return null;
        }
    }
}
