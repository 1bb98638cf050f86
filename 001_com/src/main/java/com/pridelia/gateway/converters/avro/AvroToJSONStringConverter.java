/*
 * Renders an Avro GenericContainer as JSON text, using Avro's JSON encoder with the value's own
 * schema. The text follows Avro's JSON encoding rules, unlike the CBOR-backed value built by
 * AvroToJSONConverter. A null input gives a null result, and any failure is wrapped in a
 * PayloadConversionException.
 */
package com.pridelia.gateway.converters.avro;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.pridelia.gateway.util.Util;

import java.io.ByteArrayOutputStream;

import net.jcip.annotations.Immutable;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Encoder;
import org.apache.avro.specific.SpecificDatumWriter;

/**
 * A {@link PayloadConverter} that converts Avro data into a JSON string.
 *
 */
@Immutable
public final class AvroToJSONStringConverter implements PayloadConverter<GenericContainer, String> {

    /**
     * Constructor.
     */
    public AvroToJSONStringConverter() {
    }

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return "$Avro_to_JSON_String";
    }

    @Override
    public String convert(GenericContainer value) throws PayloadConversionException {
        if (value == null) {
            return null;
        }

        final Schema schema = value.getSchema();
        try (final ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            // The JSON encoder is bound to the value's schema, and the writer below must use the
            // same schema.
            final Encoder encoder = AvroContext.ENCODER_FACTORY.jsonEncoder(schema, baos);
            final DatumWriter<GenericContainer> writer = new SpecificDatumWriter<>(schema);
            writer.write(value, encoder);
            // Without this flush, buffered output can be missing from the stream when it is read.
            encoder.flush();

            // The bytes are decoded with the gateway's default charset to form the returned text.
            return new String(baos.toByteArray(), Util.DEFAULT_CHARSET);
        } catch (Exception e) {
            // Catching every Exception also covers runtime errors, such as a datum that does not
            // fit its schema.
            throw new PayloadConversionException("Unable to convert Avro to JSON String", e);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * @return metadata object for this converter.
     */
    public static Metadata<GenericContainer, String> getMetadata() {
        return new PayloadConverterMetadataBuilder<GenericContainer, String>()
                .name(getName())
                .description("Converts Avro data into String data type.")
                .inputType(GenericContainer.class)
                .outputType(String.class)
                .build();
    }

}
