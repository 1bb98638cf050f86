package com.pridelia.gateway.converters.avro;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.commons.io.IOUtils;

/**
 * Super class of classes that need an Avro {@link Schema}.
 *
 * @param <I> input type for the converter.
 * @param <O> output type for the converter.
 *
 */
public abstract class AvroSchemaPayloadConverter<I, O> implements PayloadConverter<I, O> {

    /**
     * Name of property to pass the path to the schema file with the Diffusion
     * configuration file.
     */
    public static final String SCHEMA_FILE_PATH_PROPERTY_NAME = "schemaFilePath";

    /**
     * Avro schema used by the converter.
     */
    protected final Schema schema;

    /**
     * Constructor reading the {@link Schema} from the file named by the
     * schema file path parameter.
     * @param parameters parameters passed into the converter.
     * @throws IOException if something went wrong reading the schema from a file.
     */
    public AvroSchemaPayloadConverter(Map<String, Object> parameters) throws IOException {
        Objects.requireNonNull(parameters, "'parameters' is null");
        // The schema path is required: a missing key or a null value fails here with a message
        // naming the property.
        final Object schemaFileValue = Objects.requireNonNull(parameters.get(SCHEMA_FILE_PATH_PROPERTY_NAME),
            "'" + SCHEMA_FILE_PATH_PROPERTY_NAME + "' is null");

        // Only a String path is accepted; any other type, such as a Path object, is rejected.
        if (!(schemaFileValue instanceof String)) {
            throw new IllegalArgumentException("Required parameter '" + SCHEMA_FILE_PATH_PROPERTY_NAME
                    + "' is not a 'String'");
        }

        final String avroFile = (String) schemaFileValue;
        // The whole file is read as text in the default charset and parsed once, so later edits to
        // the file have no effect on this instance.
        try (InputStream avroInputStream = Files.newInputStream(Paths.get(avroFile))) {
            schema = new Schema.Parser().parse(IOUtils.toString(avroInputStream, Util.DEFAULT_CHARSET));
        }
    }

    /**
     * Constructor with a {@link Schema} passed to the converter.
     * @param schema schema to use when converting.
     */
    public AvroSchemaPayloadConverter(Schema schema) {
        // No null check is made here, unlike the parameter-based constructor.
        this.schema = schema;
    }

}
