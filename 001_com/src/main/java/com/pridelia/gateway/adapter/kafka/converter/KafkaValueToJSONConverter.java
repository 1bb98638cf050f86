/*
 * Turns the value of a Kafka record into Diffusion JSON, first trying to read any text as a JSON
 * document and otherwise serializing the value itself. Byte arrays are decoded as UTF-8 and
 * character sequences are used as text; text that parses is returned directly. All other objects,
 * and text that does not parse, are written with Jackson's CBOR generator and read back as
 * Diffusion JSON.
 */
package com.pridelia.gateway.adapter.kafka.converter;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Converts the incoming {@link ConsumerRecord} to the Diffusion {@link JSON} format.
 * If the value is {@code null}, it will produce a JSON value representing {@code null}.
 */
@Immutable
public final class KafkaValueToJSONConverter implements PayloadConverter<ConsumerRecord<?, ?>, JSON> {

    private static final String NAME = "$Kafka_value_to_JSON";
    private static final CBORFactory CBOR_FACTORY = new CBORFactory();
    /**
     * The mapper is built on the same CBOR factory and becomes the generator's codec, so
     * writeObject can serialize maps, lists and other objects.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper(CBOR_FACTORY);

    /**
     * One shared JSON null, returned for every record with a null value.
     */
    static final JSON JSON_NULL = JSON_DATA_TYPE.fromJsonString("null");

    @Override
    public JSON convert(final ConsumerRecord<?, ?> consumerRecord) throws PayloadConversionException {
        final Object value = consumerRecord.value();

        // A null value, as in a tombstone record, yields JSON null instead of an exception.
        if (value == null) {
            return JSON_NULL;
        }

        if (value instanceof byte[]) {
            // Decoding first makes the fallback write text rather than raw bytes: the bytes of
            // {"a":1} parse as an object, while the bytes of hello fail to parse and become the
            // JSON string "hello".
            final String stringValue = new String((byte[]) value, StandardCharsets.UTF_8);
            try {
                return JSON_DATA_TYPE.fromJsonString(stringValue);
            } catch (final InvalidDataException ignored) {
                return convertToJSON(consumerRecord, stringValue);
            }
        } else if (value instanceof CharSequence) {
            try {
                // A string holding 42 parses as the JSON number 42, while one holding abc fails
                // and falls back.
                return JSON_DATA_TYPE.fromJsonString(value.toString());
            } catch (final InvalidDataException ignored) {
                return convertToJSON(consumerRecord, value);
            }
        } else {
            // Other objects are serialized directly, for example an Integer 42 becomes the number
            // 42 and a Map becomes a JSON object.
            return convertToJSON(consumerRecord, value);
        }
    }

    /**
     * @return The name of this converter
     */
    public static String getName() {
        return NAME;
    }

    private static JSON convertToJSON(final ConsumerRecord<?, ?> consumerRecord, final Object value)
            throws PayloadConversionException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (final CBORGenerator generator = CBOR_FACTORY.createGenerator(bytes)) {
            generator.setCodec(OBJECT_MAPPER);
            generator.writeObject(value);
            return JSON_DATA_TYPE.readValue(bytes.toByteArray());
        } catch (final IOException | InvalidDataException ex) {
            // The source topic is named in the message, and the cause is kept.
            throw new PayloadConversionException("Unable to convert the value in the consumer record of topic '" +
                consumerRecord.topic() + "' to JSON", ex);
        }
    }

    /**
     * Declares no parameters, as the converter is built without configuration.
     */
    public static Metadata<ConsumerRecord<?, ?>, JSON> getMetadata() {
        return new PayloadConverterMetadataBuilder<ConsumerRecord<?, ?>, JSON>()
            .name(NAME)
            .description("Extracts the value from the supplied Kafka record " +
                "and converts it into a Diffusion JSON format.")
            .inputType(ConsumerRecord.class)
            .outputType(JSON.class)
            .build();
    }
}
