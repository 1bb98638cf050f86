/*
 * Stand-in for the Avro serializer for Kafka that no registry here serves. It is not that
 * serializer: it talks to no schema registry and writes no schema id, only the Avro binary
 * encoding of the value it is given.
 */
package io.confluent.kafka.serializers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Kafka {@link Serializer} that writes a {@link GenericContainer} (an Avro record, enum, array or
 * fixed) with Avro's binary encoding, using the schema the container carries.
 * <P>
 * Stateless, so thread safe.
 */
public final class KafkaAvroSerializer implements Serializer<Object> {

    /**
     * Serializes a value.
     *
     * @param topic the Kafka topic
     * @param data a {@link GenericContainer}, or null
     * @return the Avro binary encoding, or null for a null value (a tombstone)
     * @throws SerializationException if the value is not a {@link GenericContainer} or cannot be
     *         written with its schema
     */
    @Override
    public byte[] serialize(String topic, Object data) {
        if (data == null) {
            return null;
        }
        // Unlike the Confluent serializer, which also writes strings, numbers and other
        // primitives, this stub rejects anything that is not a GenericContainer.
        if (!(data instanceof GenericContainer)) {
            throw new SerializationException(
                "Value of topic '" + topic + "' is not an Avro GenericContainer: " + data.getClass().getName());
        }
        final GenericContainer container = (GenericContainer) data;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        try {
            new GenericDatumWriter<Object>(container.getSchema()).write(container, encoder);
            encoder.flush();
        }
        catch (IOException | RuntimeException ex) {
            throw new SerializationException("Failed to write Avro value for topic '" + topic + "'", ex);
        }
        return out.toByteArray();
    }
}
