package com.pridelia.gateway.adapter.kafka;

import com.pridelia.gateway.adapter.kafka.deserializer.ExceptionHandlingDoubleDeserializer;
import com.pridelia.gateway.adapter.kafka.deserializer.ExceptionHandlingFloatDeserializer;
import com.pridelia.gateway.adapter.kafka.deserializer.ExceptionHandlingIntegerDeserializer;
import com.pridelia.gateway.adapter.kafka.deserializer.ExceptionHandlingJsonDeserializer;
import com.pridelia.gateway.adapter.kafka.deserializer.ExceptionHandlingLongDeserializer;
import com.pridelia.gateway.adapter.kafka.deserializer.ExceptionHandlingShortDeserializer;
import com.pridelia.gateway.adapter.kafka.deserializer.ExceptionHandlingStringDeserializer;
import com.pridelia.gateway.adapter.kafka.deserializer.ExceptionHandlingUuidDeserializer;
import com.pridelia.gateway.adapter.kafka.model.MessageType;

import java.util.EnumMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Maps each {@link MessageType} of a consumed key or value to the class name of the Kafka
 * deserializer a consumer uses for it. The deserializers return null for data they cannot read,
 * so the consumer skips the record instead of failing the poll.
 */
@Immutable
public final class DeserializerClassNameMap {

    /**
     * The Avro deserializer is named, not linked: it is not on this module's class path, so a
     * source service with Avro keys or values needs it added to the class path.
     */
    static final String AVRO_DESERIALIZER = "io.confluent.kafka.serializers.KafkaAvroDeserializer";

    /**
     * The map is filled only in the static block and never handed out, so it is read-only once the
     * class is initialised.
     */
    private static final Map<MessageType, String> DESERIALIZERS = new EnumMap<>(MessageType.class);

    static {
        // The three byte types all carry byte[], as they do on the producer side.
        DESERIALIZERS.put(MessageType.BYTEARRAY, ByteArrayDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.BYTEBUFFER, ByteArrayDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.BYTES, ByteArrayDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.DOUBLE, ExceptionHandlingDoubleDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.FLOAT, ExceptionHandlingFloatDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.INTEGER, ExceptionHandlingIntegerDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.LONG, ExceptionHandlingLongDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.SHORT, ExceptionHandlingShortDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.STRING, ExceptionHandlingStringDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.UUID, ExceptionHandlingUuidDeserializer.class.getName());
        DESERIALIZERS.put(MessageType.JSON, ExceptionHandlingJsonDeserializer.class.getName());
        // Only the name is stored, so a missing Avro class shows up when a consumer loads its
        // deserializer, not when this class loads.
        DESERIALIZERS.put(MessageType.AVRO, AVRO_DESERIALIZER);
    }

    /**
     * Not instantiable. Use the static method.
     */
    private DeserializerClassNameMap() {
    }

    /**
     * Returns the deserializer class name for a message type.
     *
     * @param messageType the type of the consumed key or value
     * @return the fully qualified class name of the deserializer
     * @throws IllegalArgumentException if the message type is null
     */
    public static String getDeSerializer(MessageType messageType) {
        if (messageType == null) {
            throw new IllegalArgumentException("Message type is null");
        }
        // A message type with no entry gives null, not an exception.
        return DESERIALIZERS.get(messageType);
    }
}
