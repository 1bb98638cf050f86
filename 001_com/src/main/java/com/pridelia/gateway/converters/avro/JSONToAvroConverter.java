package com.pridelia.gateway.converters.avro;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import java.io.IOException;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericContainer;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DatumReader;

/**
 * A {@link com.pridelia.gateway.framework.converters.PayloadConverter}
 * that converts Diffusion JSON into Avro data.
 *
 */
@Immutable
public final class JSONToAvroConverter extends AvroSchemaPayloadConverter<JSON, GenericContainer> {

    /**
     * Built once from the schema and reused for every conversion.
     */
    private final DatumReader<Object> datumReader;

    /**
     * Constructor of converter.
     *
     * @param parameters parameters for the converter, require a "schemaFilePath"
     *                   property that points to a file with a schema.
     * @throws IOException if something goes wrong reading the schema file.
     */
    public JSONToAvroConverter(Map<String, Object> parameters) throws IOException {
        super(parameters);
        // The reader can only be built after the superclass has loaded the schema.
        datumReader = new GenericDatumReader<>(schema);
    }

    /**
     * Constructor of converter with the schema passed in.
     *
     * @param schema schema of the Avro data to generate.
     */
    public JSONToAvroConverter(Schema schema) {
        super(schema);
        this.datumReader = new GenericDatumReader<>(schema);
    }

    @SuppressWarnings("resource")
    @Override
    public GenericContainer convert(JSON value) throws PayloadConversionException {
        try {
            // Input must follow Avro's JSON encoding for this schema; a result that is not a
            // container, such as a bare primitive, fails the cast with a ClassCastException that
            // is not caught here.
            return (GenericContainer) datumReader.read(null,
                    AvroContext.DECODER_FACTORY.jsonDecoder(schema, value.toJsonString()));
        } catch (IOException | AvroRuntimeException e) {
            // The message includes the full input and schema, so it can be long for large
            // payloads.
            throw new PayloadConversionException("Error converting JSON string: "
                    + value + " to Avro with schema "
                    + schema, e);
        }
    }

    /**
     * @return the name of the converter.
     */
    public static String getName() {
        return "$JSON_to_Avro";
    }

    /**
     * @return the metadata for this converter class
     */
    public static Metadata<JSON, GenericContainer> getMetadata() {
        return new PayloadConverterMetadataBuilder<JSON, GenericContainer>()
                .name(getName())
                .description("Converts JSON data into the Avro data type.")
                .inputType(JSON.class)
                .outputType(GenericContainer.class)
                .defineParameter(SCHEMA_FILE_PATH_PROPERTY_NAME,
                        "A path of a file containing schema for the Avro data to generate.",
                        Metadata.Parameter.ParameterType.STRING, true)
                .build();
    }

}
