/*
 * Converts an Avro GenericContainer into Diffusion JSON in two steps: it encodes the value to Avro
 * binary, then parses those bytes back through AvroBytesToJSONConverter into CBOR-backed JSON.
 * Both steps use the schema taken from the value itself, so the converter needs no parameters.
 */
package com.pridelia.gateway.converters.avro;

import com.pridelia.gateway.converters.CBORContext;
import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;

/**
 * {@link PayloadConverter} to convert Avro to a Diffusion JSON topic
 * datatype.
 *
 */
public final class AvroToJSONConverter implements PayloadConverter<GenericContainer, JSON> {

    /**
     * Constructor.
     */
    public AvroToJSONConverter() {
    }

    /**
     * @return the name of the converter.
     */
    public static String getName() {
        return "$Avro_to_JSON";
    }

    @Override
    public JSON convert(GenericContainer value) throws PayloadConversionException {
        // The null check must come before getSchema is called on the value. Null maps to the null
        // JSON value, not to null.
        if (value == null) {
            return CBORContext.NULL_JSON;
        }

        // The same schema is used to write the bytes and to read them back, so the two steps
        // always agree.
        final Schema schema = value.getSchema();
        try {
            final byte[] avroBytes = AvroToAvroBytesConverter.convertFromAvro(value);
            return AvroBytesToJSONConverter.convertFromAvroBytes(avroBytes, schema);
        } catch (PayloadConversionException e) {
            // Conversion errors from either step are rethrown unchanged, so they are not wrapped
            // twice.
            throw e;
        } catch (Exception e) {
            throw new PayloadConversionException("Unable to convert Avro to JSON", e);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * @return a metadata object for this converter.
     */
    public static Metadata<GenericContainer, JSON> getMetadata() {
        return new PayloadConverterMetadataBuilder<GenericContainer, JSON>()
                .name(getName())
                .description("Converts Avro data into the Diffusion JSON data type.")
                .inputType(GenericContainer.class)
                .outputType(JSON.class)
                .build();
    }

}
