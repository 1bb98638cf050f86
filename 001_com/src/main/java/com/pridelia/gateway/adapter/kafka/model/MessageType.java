/*
 * Maps each supported Kafka record value type to a Java class and to the fully qualified name of
 * the Kafka serializer that writes it. It also maps each type to a payload converter that turns an
 * arbitrary object into that class. Two static lookup tables are filled once when the enum loads:
 * one from Java class back to constant, and one from constant to converter.
 * getSerializerClassName(Class) resolves a class through the first table and throws for unknown
 * classes, while getPayloadConverter returns null for constants with no converter.
 */
package com.pridelia.gateway.adapter.kafka.model;

import com.pridelia.gateway.converters.topictypes.ObjectToByteArrayConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToDoubleConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToFloatConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToIntegerConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToJsonNodeConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToLongConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToShortConverter;
import com.pridelia.gateway.converters.topictypes.ObjectToStringConverter;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.fasterxml.jackson.databind.JsonNode;

import io.confluent.kafka.serializers.KafkaAvroSerializer;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.generic.GenericContainer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.serialization.DoubleSerializer;
import org.apache.kafka.common.serialization.FloatSerializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.ShortSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.serialization.UUIDSerializer;
import org.apache.kafka.connect.json.JsonSerializer;

/**
 * <p> Enum representing supported message types for Kafka records. This is used to derive
 * corresponding Kafka {@link org.apache.kafka.common.serialization.Serializer} required for
 * sending records to brokers via Producer.
 */
public enum MessageType {

    /**
     * BYTEARRAY, BYTEBUFFER and BYTES share byte[] and the byte array serializer, so they differ
     * only by name, and all three map to one converter instance.
     */
    BYTEARRAY(byte[].class, ByteArraySerializer.class.getName()),
    BYTEBUFFER(byte[].class, ByteArraySerializer.class.getName()),
    BYTES(byte[].class, ByteArraySerializer.class.getName()),
    DOUBLE(Double.class, DoubleSerializer.class.getName()),
    FLOAT(Float.class, FloatSerializer.class.getName()),
    INTEGER(Integer.class, IntegerSerializer.class.getName()),
    LONG(Long.class, LongSerializer.class.getName()),
    SHORT(Short.class, ShortSerializer.class.getName()),
    STRING(String.class, StringSerializer.class.getName()),
    UUID(java.util.UUID.class, UUIDSerializer.class.getName()),
    JSON(JsonNode.class, JsonSerializer.class.getName()),
    AVRO(GenericContainer.class, KafkaAvroSerializer.class.getName());

    private final Class<?> dataType;
    private final String serializerClassName;

    // 2 maps used to keep track of data type objects and payload converters
    private static final Map<Class<?>, MessageType> DATA_TYPE_TO_MESSAGE_TYPE_MAP;
    private static final Map<MessageType, PayloadConverter<?, ?>> MESSAGE_TYPE_MAP_TO_CONVERTER_MAP;
    private static final ObjectToByteArrayConverter OBJECT_TO_BYTE_ARRAY_CONVERTER;

    static {
        // Runs after every constant is constructed, because enum constants are initialized before
        // later static fields and blocks. The three byte[] constants share one key, so the last
        // put wins and byte[].class resolves to BYTES.
        DATA_TYPE_TO_MESSAGE_TYPE_MAP = new HashMap<>();
        for (final MessageType messageType : MessageType.values()) {
            DATA_TYPE_TO_MESSAGE_TYPE_MAP.put(messageType.dataType, messageType);
        }
    }

    static {
        // Static blocks run in textual order, so both tables are complete before any static method
        // can be called from outside the enum.
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP = new HashMap<>();

        OBJECT_TO_BYTE_ARRAY_CONVERTER = new ObjectToByteArrayConverter();

        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(BYTEARRAY, OBJECT_TO_BYTE_ARRAY_CONVERTER);
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(BYTEBUFFER, OBJECT_TO_BYTE_ARRAY_CONVERTER);
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(BYTES, OBJECT_TO_BYTE_ARRAY_CONVERTER);
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(DOUBLE, new ObjectToDoubleConverter());
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(FLOAT, new ObjectToFloatConverter());
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(INTEGER, new ObjectToIntegerConverter());
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(LONG, new ObjectToLongConverter());
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(SHORT, new ObjectToShortConverter());
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(STRING, new ObjectToStringConverter());
        MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.put(JSON, new ObjectToJsonNodeConverter());
    }


    MessageType(final Class<?> dataType, final String serializerClassName) {
        this.dataType = dataType;
        this.serializerClassName = serializerClassName;
    }

    public Class<?> getDataType() {
        return dataType;
    }

    public String getSerializerClassName() {
        return serializerClassName;
    }

    /**
     * Get Kafka {@link org.apache.kafka.common.serialization.Serializer} class name for the passed in {@code dataType}
     *
     * @param dataType data type of Message type to get the serializer class name for.
     * @return fully qualified class name of Kafka {@link org.apache.kafka.common.serialization.Serializer}
     * for the dataType.
     */
    public static String getSerializerClassName(final Class<?> dataType) {
        // The lookup uses exact class equality: String.class gives STRING and then the
        // StringSerializer name. A subclass or implementing class, such as a concrete
        // GenericContainer type, is not found and raises IllegalArgumentException, and so does a
        // null dataType.
        final MessageType messageType = DATA_TYPE_TO_MESSAGE_TYPE_MAP.get(dataType);
        if (messageType == null) {
            throw new IllegalArgumentException(
                "Unknown dataType '" + dataType + "'"
            );
        }
        return messageType.getSerializerClassName();
    }

    public static PayloadConverter<?, ?> getPayloadConverter(final MessageType messageType) {
        // Returns null for UUID, AVRO and a null argument, since none of these has an entry in the
        // converter table.
        return MESSAGE_TYPE_MAP_TO_CONVERTER_MAP.get(messageType);
    }
}
