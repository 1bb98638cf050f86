package com.pridelia.gateway.converters.csv;

import com.pridelia.gateway.converters.CBORContext;
import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.impl.JSONImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Converts from CSV to JSON data type.
 *
 */
public final class CsvToJSONConverter implements PayloadConverter<Object, JSON> {
    /**
     * Parameter key shared by the constructor lookup and the metadata definition, so both must
     * change together.
     */
    static final String HEADERS_FIELD_NAME = "headers";
    private final CsvMapper csvMapper;
    private final CsvSchema csvSchema;

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return "$CSV_to_JSON";
    }

    /**
     * Constructor {@link CsvToJSONConverter}.
     * @param parameters the parameters declared for this {@link PayloadConverter}
     */
    public CsvToJSONConverter(Map<String, Object> parameters) {
        this.csvMapper = new CsvMapper();
        // A null result means the key was absent and is handled differently from an empty list.
        LinkedHashSet<String> headers = getHeaders(parameters);
        if (headers == null) {
            // No headers parameter, so the first CSV row supplies the column names and each later
            // row becomes an object.
            this.csvSchema = CsvSchema.emptySchema().withHeader();
        } else if (headers.isEmpty()) {
            // An empty headers list means no header row and no column names, so every row,
            // including the first, is kept in the output.
            this.csvSchema = CsvSchema.emptySchema();
        } else {
            // Supplied headers name the columns in list order and the data is assumed to have no
            // header row.
            this.csvSchema = createSchemaWithHeaders(headers);
        }
    }

    /**
     * Constructor {@link CsvToJSONConverter} expecting a header row in the CSV data.
     */
    public CsvToJSONConverter() {
        this(new CsvMapper(), CsvSchema.emptySchema().withHeader());
    }

    /**
     * A constructor that allows both a {@link CsvMapper} and a {@link CsvSchema} to be
     * explicitly provided to this converter class.
     * @param csvMapper The CSV mapper to use
     * @param csvSchema The schema to use
     */
    public CsvToJSONConverter(CsvMapper csvMapper, CsvSchema csvSchema) {
        this.csvMapper = csvMapper;
        this.csvSchema = csvSchema;
    }

    /**
     * Converts CSV data into a JSON array object.
     *
     * @param value the source object to be converted. Must be a {@link File} or {@link String}
     * @return an JSON representation of the CSV object
     */
    @Override
    public JSON convert(final Object value) throws PayloadConversionException {

        if (value == null) {
            // A null input gives the shared JSON null value rather than an empty array.
            return CBORContext.NULL_JSON;
        }

        final int valueEstimatedSize;
        final JsonParser parser;
        try {
            if (value instanceof File) {
                final File file = (File) value;
                // The cast truncates files larger than Integer.MAX_VALUE bytes, and this size is
                // only used as the initial buffer capacity.
                valueEstimatedSize = (int) file.length();
                parser = csvMapper.createParser(file);
            }
            else if (value instanceof String) {
                final String chunkString = (String) value;
                valueEstimatedSize = chunkString.length();
                parser = csvMapper.createParser(chunkString);
            }
            else {
                // Thrown inside the try block, but it is not an IOException, so it propagates
                // unchanged past the catch below.
                throw new PayloadConversionException("Value must be an instance of File or String");
            }
            // The schema must be set before the first token is read so that header handling
            // applies from the first row.
            parser.setSchema(csvSchema);
        }
        catch (IOException ex) {
            throw new PayloadConversionException("Unable to parse supplied value", ex);
        }

        try (
            final ByteArrayOutputStream cborBytes = new ByteArrayOutputStream(valueEstimatedSize);
        ) {

            // Output is written as CBOR because JSONImpl is built from CBOR bytes below.
            final CBORGenerator cborGenerator = CBORContext.CBOR_FACTORY.createGenerator(cborBytes);

            // Wrap output in a JSON array
            cborGenerator.writeStartArray();

            // Each top-level token starts one row, and copyCurrentStructure consumes the whole
            // row, so the next token begins the next row.
            JsonToken token = parser.nextToken();
            while (token != null) {
                cborGenerator.copyCurrentStructure(parser);
                token = parser.nextToken();
            }

            cborGenerator.writeEndArray();
            // Closing flushes the generator and must happen before toByteArray, or the trailing
            // bytes would be missing.
            cborGenerator.close();

            final byte[] bytes = cborBytes.toByteArray();
            return new JSONImpl(bytes, 0, bytes.length);
        }
        catch (IOException e) {
            throw new PayloadConversionException("Unable to convert CSV to JSON", e);
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    private CsvSchema createSchemaWithHeaders(LinkedHashSet<String> headers) {
        final CsvSchema.Builder csvSchemaBuilder = CsvSchema.builder();
        // The LinkedHashSet keeps the first occurrence of each header in order and drops
        // duplicates, so ["a","b","a"] gives columns a, b.
        headers.forEach(csvSchemaBuilder::addColumn);
        return csvSchemaBuilder.build();
    }

    @SuppressWarnings("unchecked")
    private LinkedHashSet<String> getHeaders(Map<String, Object> parameters) {
        final Object headersObj = parameters.get(HEADERS_FIELD_NAME);
        if (headersObj == null) {
            return null;
        }

        // Elements of the list are not checked, so a non-String element only fails later when it
        // is used as a column name.
        if (!(headersObj instanceof List)) {
            throw new IllegalArgumentException("'headers' field should contain a list of CSV header names");
        }
        return new LinkedHashSet<>((List<String>) headersObj);
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<Object, JSON> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, JSON>()
            .name(getName())
            .description("Converts a CSV file or CSV string data into the Diffusion JSON data type. If the 'headers' "
                + "parameter is not supplied, it expects that the CSV data it receives contains headers in the first "
                + "row. If 'headers' is supplied, it is assumed that the CSV data will not contain a header row, and "
                + "the specified headers parameters will be used to create the JSON object. If an empty list is "
                + "supplied as headers, it is assumed that the CSV data will not contain any header row. Hence, all "
                + "rows in the CSV data will be used to create the final JSON array.")
            .inputType(Object.class)
            .outputType(JSON.class)
            .defineParameter(HEADERS_FIELD_NAME, "A list of headers of the CSV data.",
                Metadata.Parameter.ParameterType.LIST, false)
            .build();
    }
}
