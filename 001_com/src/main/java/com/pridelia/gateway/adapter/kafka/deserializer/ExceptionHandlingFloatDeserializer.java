package com.pridelia.gateway.adapter.kafka.deserializer;

import net.jcip.annotations.Immutable;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.FloatDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.apache.kafka.common.serialization.Deserializer} which is similar
 * to {@link org.apache.kafka.common.serialization.FloatDeserializer}
 * but allows Kafka consumer to handle deserialization exceptions by returning
 * {@code null} instead of throwing an exception.
 */
@Immutable
public final class ExceptionHandlingFloatDeserializer extends FloatDeserializer {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandlingFloatDeserializer.class);

    /**
     * A SerializationException, for example on a payload of the wrong byte length, is logged and
     * turned into null so the poll loop keeps running. Other exceptions still propagate.
     */
    @Override
    public Float deserialize(String topic, byte[] data) {
        try {
            return super.deserialize(topic, data);
        }
        catch (SerializationException ex) {
            LOG.error("Failed to deserialize data for topic {}", topic, ex);
            return null;
        }
    }
}
