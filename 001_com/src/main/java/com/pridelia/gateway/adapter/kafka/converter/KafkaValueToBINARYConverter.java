/*
 * Wraps the byte array value of a Kafka record as a Diffusion Binary through the binary data type;
 * the key and headers are ignored and no parameters are taken.
 */
package com.pridelia.gateway.adapter.kafka.converter;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Converts the incoming {@link ConsumerRecord} to the Diffusion {@link Binary} format.
 * Incoming value must be of type {@code byte[]}.
 */
@Immutable
public final class KafkaValueToBINARYConverter implements PayloadConverter<ConsumerRecord<?, byte[]>, Binary> {

    private static final String NAME = "$Kafka_value_to_BINARY";
    /**
     * Obtained once from DATA_TYPES and shared by every call.
     */
    private static final BinaryDataType BINARY_DATA_TYPE = DATA_TYPES.binary();

    @Override
    public Binary convert(final ConsumerRecord<?, byte[]> input) throws PayloadConversionException {
        try {
            // Because generics are erased, a record whose value is not really a byte array reaches
            // this line unchecked, and the cast to byte[] inserted here throws ClassCastException.
            return BINARY_DATA_TYPE.readValue(input.value());
        } catch (final ClassCastException ex) {
            // The cast failure is rethrown as the converter's own exception type, keeping the
            // original as its cause.
            throw new PayloadConversionException("Unsupported value received to convert. This " +
                "converter expects value of type 'BYTEARRAY'", ex);
        }
    }

    /**
     * @return The name of this converter
     */
    public static String getName() {
        return NAME;
    }

    /**
     * Declares no parameters and names ConsumerRecord as the input type.
     */
    public static Metadata<ConsumerRecord<?, ?>, Binary> getMetadata() {
        return new PayloadConverterMetadataBuilder<ConsumerRecord<?, ?>, Binary>()
            .name(NAME)
            .description("Extracts the value from the supplied Kafka record " +
                "and converts it into a Diffusion Binary format.")
            .inputType(ConsumerRecord.class)
            .outputType(Binary.class)
            .build();
    }
}
