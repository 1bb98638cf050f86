/*
 * Converts Avro binary bytes into Diffusion JSON by reading them with a Jackson Avro parser bound
 * to the converter's schema and copying the parsed value, token by token, into CBOR, which then
 * backs the returned JSON value. The schema comes from the superclass, either loaded from the file
 * named by the schema file path parameter or passed in directly. The static convertFromAvroBytes
 * does all the work, so AvroToJSONConverter can call it without an instance.
 */
package com.pridelia.gateway.converters.avro;

import com.pridelia.gateway.converters.CBORContext;
import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.dataformat.avro.AvroParser;
import com.fasterxml.jackson.dataformat.avro.AvroSchema;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.avro.Schema;

/**
 * A {@link PayloadConverter} to convert Avro bytes into the Diffusion {@code JSON}
 * data type.
 *
 */
@Immutable
public final class AvroBytesToJSONConverter extends AvroSchemaPayloadConverter<byte[], JSON> {

    /**
     * Constructor.
     *
     * @param parameters parameters configuring an instance of the converter
     * @throws IOException if a file containing the Avro schema cannot be found.
     */
    public AvroBytesToJSONConverter(Map<String, Object> parameters) throws IOException {
        // The superclass fails with a NullPointerException if the schema file path parameter is
        // absent, and with an IllegalArgumentException if it is not a String.
        super(parameters);
    }

    public AvroBytesToJSONConverter(Schema schema) {
        super(schema);
    }

    /**
     * @return the name of the converter.
     */
    public static String getName() {
        return "$Avro_bytes_to_JSON";
    }

    @Override
    public JSON convert(byte[] value) throws PayloadConversionException {
        // Uses the schema fixed at construction, so every input must be encoded with that schema.
        return convertFromAvroBytes(value, schema);
    }

    public static JSON convertFromAvroBytes(byte[] bytes, Schema schema) throws PayloadConversionException {
        if (bytes == null) {
            // Null input gives the shared null JSON value rather than an error.
            return CBORContext.NULL_JSON;
        }
        // The input length is only the initial buffer capacity, and the buffer grows as the CBOR
        // output needs.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytes.length)) {
            final AvroParser parser = AvroContext.AVRO_FACTORY.createParser(bytes);
            // Avro binary carries no field names or types, so the parser cannot read anything
            // until the schema is set.
            parser.setSchema(new AvroSchema(schema));

            // Empty input yields no first token and is rejected here.
            if (null == parser.nextToken()) {
                throw new PayloadConversionException("No Avro value found");
            }

            final CBORGenerator cborGenerator = CBORContext.CBOR_FACTORY.createGenerator(outputStream);
            // Copies the whole first value, for example a complete record with its nested fields,
            // not just the current token.
            cborGenerator.copyCurrentStructure(parser);
            // Closing the generator flushes its buffered CBOR into the stream, which must happen
            // before the bytes are taken below.
            cborGenerator.close();

            // Once one value has been copied, the parser should be at the end, so any further
            // token means trailing data.
            if (null != parser.nextToken()) {
                throw new PayloadConversionException("Input contains more than one value");
            }

            final byte[] cbor = outputStream.toByteArray();
            return new JSONImpl(cbor, 0, cbor.length);
        } catch (IOException ex) {
            throw new PayloadConversionException("Unable to convert Avro bytes to Diffusion JSON topic format", ex);
        }
    }

    /**
     * @return the metadata for this converter class.
     */
    public static Metadata<byte[], JSON> getMetadata() {
        return new PayloadConverterMetadataBuilder<byte[], JSON>()
            .name(getName())
            .description("Converts Avro bytes into the Diffusion JSON data type.")
            .inputType(byte[].class)
            .outputType(JSON.class)
            .defineParameter(SCHEMA_FILE_PATH_PROPERTY_NAME,
                "Path to a file containing the schema for the Avro bytes.",
                Metadata.Parameter.ParameterType.STRING, true)
            .build();
    }
}
