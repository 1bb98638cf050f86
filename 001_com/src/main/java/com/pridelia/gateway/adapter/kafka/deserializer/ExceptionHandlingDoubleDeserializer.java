package com.pridelia.gateway.adapter.kafka.deserializer;

import net.jcip.annotations.Immutable;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.apache.kafka.common.serialization.Deserializer} which is similar
 * to {@link org.apache.kafka.common.serialization.DoubleDeserializer}
 * but allows Kafka consumer to handle deserialization exceptions by returning
 * {@code null} instead of throwing an exception.
 */
@Immutable
public final class ExceptionHandlingDoubleDeserializer extends DoubleDeserializer {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandlingDoubleDeserializer.class);

    /**
     * Only SerializationException is caught, so other runtime exceptions still reach the consumer.
     * A null return means the record is kept with a null value rather than failing the poll, which
     * callers cannot tell apart from a real null payload.
     */
    @Override
    public Double deserialize(String topic, byte[] data) {
        try {
            return super.deserialize(topic, data);
        }
        catch (SerializationException ex) {
            // The exception is passed as the last argument after the placeholder values, so SLF4J
            // logs its stack trace.
            LOG.error("Failed to deserialize data for topic {}", topic, ex);
            return null;
        }
    }
}
