package com.pridelia.gateway.adapter.kafka.deserializer;

import net.jcip.annotations.Immutable;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.apache.kafka.common.serialization.Deserializer} which is similar
 * to {@link org.apache.kafka.common.serialization.IntegerDeserializer}
 * but allows Kafka consumer to handle deserialization exceptions by returning
 * {@code null} instead of throwing an exception.
 */
@Immutable
public final class ExceptionHandlingIntegerDeserializer extends IntegerDeserializer {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandlingIntegerDeserializer.class);

    /**
     * A malformed payload becomes null instead of throwing, so one bad record does not stop
     * consumption. Only SerializationException is handled; anything else propagates.
     */
    @Override
    public Integer deserialize(String topic, byte[] data) {
        try {
            return super.deserialize(topic, data);
        }
        catch (SerializationException ex) {
            LOG.error("Failed to deserialize data for topic {}", topic, ex);
            return null;
        }
    }
}
