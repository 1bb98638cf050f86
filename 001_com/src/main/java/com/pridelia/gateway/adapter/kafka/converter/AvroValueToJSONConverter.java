/*
 * Converts only the value of a Kafka record, which is expected to be an Avro container, into
 * Diffusion JSON by handing it to one shared Avro-to-JSON converter; the key, partition and
 * headers are not included and no parameters are taken.
 */
package com.pridelia.gateway.adapter.kafka.converter;

import com.pridelia.gateway.converters.CBORContext;
import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.converters.avro.AvroToJSONConverter;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import net.jcip.annotations.Immutable;

import org.apache.avro.generic.GenericContainer;
import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Converts the Avro value of an incoming {@link ConsumerRecord} into Diffusion {@link JSON}
 */
@Immutable
public final class AvroValueToJSONConverter implements PayloadConverter<ConsumerRecord<?, ?>, JSON> {

    /**
     * The name of the converter.
     */
    public static final String AVRO_VALUE_TO_JSON = "$Avro_Value_to_JSON";

    /**
     * One static converter is shared by every instance and every call.
     */
    private static final AvroToJSONConverter AVRO_TO_JSON_CONVERTER = new AvroToJSONConverter();

    @Override
    public JSON convert(final ConsumerRecord<?, ?> consumerRecord) throws PayloadConversionException {
        // Only a null record is caught here; a record with a null value passes this check and
        // reaches the converter as null.
        if (consumerRecord == null) {
            return CBORContext.NULL_JSON;
        }
        // The cast is checked at run time, so a value that is not a GenericContainer, such as a
        // String, throws ClassCastException rather than PayloadConversionException.
        return AVRO_TO_JSON_CONVERTER.convert((GenericContainer) consumerRecord.value());
    }

    /**
     * @return The name of this converter
     */
    public static String getName() {
        return AVRO_VALUE_TO_JSON;
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Declares no parameters, matching the converter having only a default constructor.
     */
    public static Metadata<ConsumerRecord<?, ?>, JSON> getMetadata() {
        return new PayloadConverterMetadataBuilder<ConsumerRecord<?, ?>, JSON>()
            .name(AVRO_VALUE_TO_JSON)
            .description("Extracts the value of type Avro from the supplied Kafka record and converts it " +
                "into a Diffusion JSON format.")
            .inputType(ConsumerRecord.class)
            .outputType(JSON.class)
            .build();
    }
}
