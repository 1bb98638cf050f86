/*
 * Turns a Diffusion JSON value into CSV text by way of a Jackson tree. The JSON value's bytes are
 * read as CBOR into a JsonNode by a mapper that all instances share. That tree is then written by
 * a CSV writer using the schema fixed at construction. The parameter constructor takes its
 * columns, in order, from the 'headers' list and emits a header row, while the no-argument
 * constructor uses an empty schema with no header row. Writer and schema never change after
 * construction, so one instance serves repeated convert calls.
 */
package com.pridelia.gateway.converters.csv;

import com.pridelia.gateway.converters.CBORContext;
import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.dortaria.diffusion.datatype.json.JSON;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Converts Diffusion JSON content into a CSV string.
 *
 */
@Immutable
public final class JSONToCsvStringConverter implements PayloadConverter<JSON, String> {
    static final String HEADERS_FIELD_NAME = "headers";
    /**
     * Read by getIgnoreUnknownValue; when the key is absent the flag is false.
     */
    static final String IGNORE_UNKNOWN_FIELD_NAME = "ignoreUnknownJsonFields";
    /**
     * Shared by every instance and every call; it reads the CBOR bytes behind a JSON value into a
     * tree.
     */
    private static final ObjectMapper CBOR_OBJECT_MAPPER = new ObjectMapper(CBORContext.CBOR_FACTORY);
    private final ObjectWriter objectWriter;
    private final CsvSchema csvSchema;

    /**
     * Constructs a {@link JSONToCsvStringConverter} with supplied parameters.
     * @param params the parameters declared for this {@link PayloadConverter}
     */
    public JSONToCsvStringConverter(Map<String, Object> params) {
        // The flag is checked before the headers, so an invalid flag is reported even when
        // 'headers' is also missing.
        if (getIgnoreUnknownValue(params)) {
            // With IGNORE_UNKNOWN, JSON fields not named in the headers are dropped from the rows
            // instead of making the CSV write fail.
            objectWriter = new CsvMapper()
                .writerFor(JsonNode.class)
                .withFeatures(JsonGenerator.Feature.IGNORE_UNKNOWN);
        } else {
            objectWriter = new CsvMapper()
                .writerFor(JsonNode.class);
        }

        // Throws IllegalArgumentException when 'headers' is absent or not a List.
        csvSchema = createSchemaWithHeaders(getHeaders(params));
    }

    /**
     * Constructs a {@link JSONToCsvStringConverter} with an empty schema.
     */
    public JSONToCsvStringConverter() {
        objectWriter = new CsvMapper()
            .writerFor(JsonNode.class);
        // The schema has no columns and no header row.
        csvSchema = CsvSchema.emptySchema();
    }

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return "$JSON_to_CSV_String";
    }

    @Override
    public String convert(final JSON jsonData) throws PayloadConversionException {
        final JsonNode jsonNode;
        try {
            // An IOException here means the value's stream could not be read as CBOR into a tree.
            jsonNode = CBOR_OBJECT_MAPPER.readValue(jsonData.asInputStream(), JsonNode.class);
        } catch (IOException e) {
            throw new PayloadConversionException("Failed to process passed JSON data", e);
        }

        try (final OutputStream outputStream = new ByteArrayOutputStream()) {
            // with(csvSchema) returns a new writer for this call only, so the stored objectWriter
            // is never changed.
            objectWriter.with(csvSchema).writeValue(outputStream, jsonNode);
            // The collected bytes are decoded with the platform default charset.
            return outputStream.toString();
        } catch (IOException e) {
            throw new PayloadConversionException("Failed to map content of passed JSON data to CSV string", e);
        }
    }

    /**
     * Columns follow the set's insertion order, and withHeader makes the output start with a row
     * of names. For example, headers ["id","name","id"] give the set {id, name}, two columns, and
     * a first line of "id,name".
     */
    private CsvSchema createSchemaWithHeaders(LinkedHashSet<String> headers) {
        final CsvSchema.Builder csvSchemaBuilder = CsvSchema.builder();
        headers.forEach(csvSchemaBuilder::addColumn);
        return csvSchemaBuilder.build().withHeader();
    }

    @SuppressWarnings("unchecked")
    private LinkedHashSet<String> getHeaders(Map<String, Object> parameters) {
        // A null value also fails the instanceof test below, so a missing key and a non-list value
        // raise the same exception.
        final Object headersObj = parameters.get(HEADERS_FIELD_NAME);
        if (!(headersObj instanceof List)) {
            throw new IllegalArgumentException("'headers' field containing set of headers  for CSV is missing");
        }
        return new LinkedHashSet<>((List<String>) headersObj);
    }

    private boolean getIgnoreUnknownValue(Map<String, Object> parameters) {
        final Object ignoreUnknownFieldsObj = parameters.get(IGNORE_UNKNOWN_FIELD_NAME);
        if (ignoreUnknownFieldsObj == null) {
            return false;
        }
        if (!(ignoreUnknownFieldsObj instanceof Boolean)) {
            // For example, the string "true" is rejected, and the message names java.lang.String
            // as the found class.
            throw new IllegalArgumentException(String.format(
                "Expected boolean value for '%s' field but found %s", IGNORE_UNKNOWN_FIELD_NAME,
                ignoreUnknownFieldsObj.getClass()));
        }
        // Unboxed to the primitive result, so an explicit Boolean.FALSE behaves like an absent
        // key.
        return (Boolean) ignoreUnknownFieldsObj;
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<JSON, String> getMetadata() {
        return new PayloadConverterMetadataBuilder<JSON, String>()
            .name(getName())
            .description("Converts a Diffusion JSON data type into a CSV string. It uses the set of strings passed in "
                + "the 'headers' parameter to create the CSV schema. This schema will be used to create the CSV string"
                + " from the JSON data. The order of the supplied headers will be maintained in the converted value.")
            .inputType(JSON.class)
            .outputType(String.class)
            .defineParameter(HEADERS_FIELD_NAME, "A list of headers for the CSV data.",
                Metadata.Parameter.ParameterType.LIST, false)
            .defineParameter(IGNORE_UNKNOWN_FIELD_NAME, "Specifies whether to ignore unknown fields in the JSON "
                + "data to be converted, which are not specified in headers. The value is false by default.",
                Metadata.Parameter.ParameterType.BOOLEAN, false)
            .build();
    }
}
