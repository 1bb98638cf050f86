package com.pridelia.gateway.adapter.kafka.converter;

import com.pridelia.gateway.converters.CBORContext;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.header.Headers;

/**
 * Converts the incoming {@link ConsumerRecord} to the Diffusion
 * {@link JSON} format. If {@code null} is passed to
 * {@link ConsumerRecordToJSONConverter#convert(ConsumerRecord)},
 * it will return a JSON representation of a null value.
 */
@Immutable
public abstract class ConsumerRecordToJSONConverter implements PayloadConverter<ConsumerRecord<?, ?>, JSON> {

    /**
     * Used internally in configuring the converter. It represents the name
     * of the parameter which will hold header values.
     */
    public static final String HEADERS_PARAMETER = "headers";

    private static final String KEY_FIELD = "key";
    private static final String VALUE_FIELD = "value";
    private static final String PARTITION_FIELD = "partition";
    /**
     * Compared ignoring case and only as the first list entry.
     */
    private static final String ALL_HEADERS = "$all";

    private final CBORFactory cborFactory;
    private final JSONDataType jsonDataType;
    /**
     * Null or empty means no headers field in the output.
     */
    private final List<String> requiredHeaders;

    /**
     * Constructor.
     *
     * @param objectMapper The Jackson {@link ObjectMapper} used to serialize the POJO to a byte array
     * @param requiredHeaders The list of headers configured in the parameter
     */
    public ConsumerRecordToJSONConverter(final ObjectMapper objectMapper, final List<String> requiredHeaders) {
        this(CBORContext.CBOR_FACTORY, JSON_DATA_TYPE, objectMapper, requiredHeaders);
    }

    /**
     * Constructor. The parameter passed in the configuration are used to create this converter.
     *
     * @param parameters The parameters used to configure this converter.
     * @throws InvalidConfigurationException If the headers parameter is not a list.
     */
    public ConsumerRecordToJSONConverter(final Map<String, Object> parameters) throws InvalidConfigurationException {
        // Uses the same shared CBOR factory as the other constructors, so the codec set below
        // affects every converter built from it.
        this(CBORContext.CBOR_FACTORY, JSON_DATA_TYPE, new ObjectMapper(), extractHeadersField(parameters));
    }

    /**
     * Constructor.
     */
    public ConsumerRecordToJSONConverter() {
        this(CBORContext.CBOR_FACTORY, Diffusion.dataTypes().json(), new ObjectMapper(), null);
    }

    /**
     * Constructor.
     *
     * @param cborFactory The factory used to serialize to CBOR.
     * @param jsonDataType The type used to create the JSON value.
     * @param objectMapper The Jackson {@link ObjectMapper} used to serialize POJOs.
     * @param requiredHeaders The list of headers configured in the parameter.
     */
    ConsumerRecordToJSONConverter(
            final CBORFactory cborFactory,
            final JSONDataType jsonDataType,
            final ObjectMapper objectMapper,
            final List<String> requiredHeaders) {
        this.cborFactory = cborFactory;
        this.jsonDataType = jsonDataType;
        this.requiredHeaders = requiredHeaders;
        // The factory is shared, so this replaces its codec for all users. The last constructed
        // converter's mapper wins.
        this.cborFactory.setCodec(objectMapper);
    }

    @Override
    public final JSON convert(final ConsumerRecord<?, ?> record) throws PayloadConversionException {
        if (record == null) {
            return CBORContext.NULL_JSON;
        }
        return mapToJSON(record);
    }

    private Map<String, Object> extractConsumerRecord(final ConsumerRecord<?, ?> record) throws PayloadConversionException {
        final Map<String, Object> payloadMap = new LinkedHashMap<>();

        // Insertion order fixes the output field order: key, value, partition, then headers.
        payloadMap.put(KEY_FIELD, getKey(record));
        payloadMap.put(VALUE_FIELD, getValue(record));
        payloadMap.put(PARTITION_FIELD,  record.partition());

        // With no configured headers the output never has a headers field.
        if (requiredHeaders != null && !requiredHeaders.isEmpty()) {
            populateHeaders(record.headers(), payloadMap);
        }

        return payloadMap;
    }

    /**
     * Used internally to extract the value from the given consumer record.
     * 
     * @param record The consumer record containing the value information
     * @return The extracted value
     * @throws PayloadConversionException If an unsupported type has been received
     */
    protected abstract Object getValue(final ConsumerRecord<?, ?> record) throws PayloadConversionException;

    /**
     * Used internally to extract the key from the given consumer record.
     * 
     * @param record The consumer record containing the value information
     * @return Extracted key object
     * @throws PayloadConversionException If an unsupported type has been received
     */
    protected abstract Object getKey(final ConsumerRecord<?, ?> record) throws PayloadConversionException;

    private void populateHeaders(final Headers recordHeaders, final Map<String, Object> payloadMap) {
        final Map<String, String> payloadHeaderMap = new LinkedHashMap<>();
        
        // "$all" counts only as the first entry; anything after it is ignored. In any other
        // position it is looked up as a literal header name.
        if (ALL_HEADERS.equalsIgnoreCase(requiredHeaders.get(0))) {
            // Repeated header keys collapse into one entry, and the last value wins.
            recordHeaders.forEach(header -> payloadHeaderMap.put(header.key(), convertBytesToString(header.value())));
        } else {
            requiredHeaders.forEach(requiredHeader ->
                recordHeaders.headers(requiredHeader)
                    .forEach(header -> payloadHeaderMap.put(header.key(), convertBytesToString(header.value()))));
        }

        // An empty headers object is left out, so the output never has an empty headers field.
        if (!payloadHeaderMap.isEmpty()) {
            payloadMap.put(HEADERS_PARAMETER, payloadHeaderMap);
        }
    }

    private String convertBytesToString(final byte[] value) {
        // Decoded as UTF-8 whatever the header producer used. A null header value stays null.
        if (value == null) {
            return null;
        }
        return new String(value, StandardCharsets.UTF_8);
    }

    private JSON mapToJSON(final ConsumerRecord<?, ?> record) throws PayloadConversionException {

        final Map<String, Object> values = extractConsumerRecord(record);

        try (
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final CBORGenerator generator = cborFactory.createGenerator(baos)) {

            // Serialized to CBOR and read back as Diffusion JSON; bytes the JSON type rejects
            // raise InvalidDataException.
            generator.writeObject(values);

            return jsonDataType.readValue(baos.toByteArray());

        } catch (IOException | InvalidDataException ex) {
            throw new PayloadConversionException("Failed to convert contents of " +
                "the record from Kafka topic '" + record.topic() +
                "' to valid JSON format", ex);
        }
    }

    // Reads the optional headers parameter, which must be a list if present.
    private static List<String> extractHeadersField(final Map<String, Object> parameters)
            throws InvalidConfigurationException {
        final Object headersObj = parameters.get(HEADERS_PARAMETER);

        if (headersObj == null) {
            // A missing parameter means no headers. An empty list has the same effect later.
            return null;
        }

        if (!(headersObj instanceof List)) {
            throw new InvalidConfigurationException("Parameter 'headers' is not a list");
        }

        // Only the list itself is checked; its elements are assumed to be strings and are not
        // checked here.
        @SuppressWarnings("unchecked")
        final List<String> headerList = (List<String>) headersObj;

        return headerList;
    }
}
