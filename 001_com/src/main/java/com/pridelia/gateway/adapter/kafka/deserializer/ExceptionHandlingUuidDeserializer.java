package com.pridelia.gateway.adapter.kafka.deserializer;

import java.util.UUID;

import net.jcip.annotations.Immutable;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.UUIDDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.apache.kafka.common.serialization.Deserializer} which is similar
 * to {@link org.apache.kafka.common.serialization.UUIDDeserializer}
 * but allows Kafka consumer to handle deserialization exceptions by returning
 * {@code null} instead of throwing an exception.
 */
@Immutable
public final class ExceptionHandlingUuidDeserializer extends UUIDDeserializer {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandlingUuidDeserializer.class);

    /**
     * An invalid UUID payload is logged and returned as null rather than thrown. Only
     * SerializationException is caught here, so anything else reaches the consumer.
     */
    @Override
    public UUID deserialize(String topic, byte[] data) {
        try {
            return super.deserialize(topic, data);
        }
        catch (SerializationException ex) {
            LOG.error("Failed to deserialize data for topic {}", topic, ex);
            return null;
        }
    }
}
