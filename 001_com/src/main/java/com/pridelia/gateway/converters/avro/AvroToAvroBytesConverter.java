/*
 * Serializes an Avro GenericContainer to Avro binary, using a writer built from the value's own
 * schema and a binary encoder from the shared factory. No configuration is needed because each
 * value carries its schema. The output holds no schema, so a reader must already know it, which is
 * why AvroToJSONConverter passes the value's schema along with these bytes.
 */
package com.pridelia.gateway.converters.avro;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import java.io.ByteArrayOutputStream;

import net.jcip.annotations.Immutable;

import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;

/**
 * A {@link PayloadConverter} that converts Avro data to an Avro byte array.
 *
 */
@Immutable
public final class AvroToAvroBytesConverter implements PayloadConverter<GenericContainer, byte[]> {

    /**
     * Constructor.
     */
    public AvroToAvroBytesConverter() {
    }

    /**
     * @return the name of the converter.
     */
    public static String getName() {
        return "$Avro_to_Avro_bytes";
    }

    @Override
    public byte[] convert(GenericContainer value) throws PayloadConversionException {
        return convertFromAvro(value);
    }

    /**
     * Static so that AvroToJSONConverter can use it directly.
     */
    public static byte[] convertFromAvro(GenericContainer value) throws PayloadConversionException {
        if (value == null) {
            // Null input passes through as null instead of failing.
            return null;
        }

        try (final ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // A new writer is built for each call, because each value may have a different schema.
            final DatumWriter<Object> writer = new GenericDatumWriter<>(value.getSchema());
            // Passing null as the reuse argument makes the factory create a new encoder. The
            // binary encoder buffers its writes, so the flush below is needed or the returned
            // array may be incomplete.
            final BinaryEncoder encoder = AvroContext.ENCODER_FACTORY.binaryEncoder(out, null);
            writer.write(value, encoder);
            encoder.flush();

            return out.toByteArray();
        } catch (Exception e) {
            // Catching every Exception also wraps runtime failures, such as a datum that does not
            // match its schema.
            throw new PayloadConversionException("Unable to convert Avro to Avro byte array", e);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * @return a metadata object for this converter.
     */
    public static Metadata<GenericContainer, byte[]> getMetadata() {
        return new PayloadConverterMetadataBuilder<GenericContainer, byte[]>()
                .name(getName())
                .description("Converts Avro data into Avro bytes.")
                .inputType(GenericContainer.class)
                .outputType(byte[].class)
                .build();
    }

}
