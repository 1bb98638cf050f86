package com.pridelia.gateway.adapter.kafka.deserializer;

import com.fasterxml.jackson.databind.JsonNode;

import net.jcip.annotations.Immutable;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.connect.json.JsonDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link org.apache.kafka.common.serialization.Deserializer} which is similar
 * to {@link org.apache.kafka.connect.json.JsonDeserializer}
 * but allows Kafka consumer to handle deserialization exceptions by returning
 * {@code null} instead of throwing an exception.
 */
@Immutable
public final class ExceptionHandlingJsonDeserializer extends JsonDeserializer {

    private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandlingJsonDeserializer.class);

    /**
     * Unparseable JSON is logged and returned as null instead of a JsonNode. Callers must expect a
     * null node both for empty records and for invalid content.
     */
    @Override
    public JsonNode deserialize(String topic, byte[] data) {
        try {
            return super.deserialize(topic, data);
        }
        catch (SerializationException ex) {
            LOG.error("Failed to deserialize data for topic {}", topic, ex);
            return null;
        }
    }
}
