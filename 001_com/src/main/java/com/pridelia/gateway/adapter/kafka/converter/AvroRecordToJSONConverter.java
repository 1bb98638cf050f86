/*
 * Turns a Kafka record whose value, and optionally its key, are Avro containers into Diffusion
 * JSON. The superclass drives the work: its convert method calls getKey and getValue here, puts
 * their results with the partition and any selected headers into an ordered map, and serializes
 * that map through CBOR into JSON. Each Avro object is first rendered to a JSON string by a shared
 * Avro converter, then parsed into a Jackson tree so that it nests as a JSON object rather than as
 * a quoted string. The static getName and getMetadata describe the converter and its two optional
 * parameters.
 */
package com.pridelia.gateway.adapter.kafka.converter;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.converters.avro.AvroToJSONStringConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.datatype.json.JSON;

import java.io.IOException;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.avro.generic.GenericContainer;
import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Converts the Avro formatted key and value of the incoming {@link ConsumerRecord} into Diffusion {@link JSON}
 */
@Immutable
public final class AvroRecordToJSONConverter extends ConsumerRecordToJSONConverter {

    /**
     * The name of this converter
     */
    public static final String AVRO_RECORD_TO_JSON = "$Avro_Record_to_JSON";
    /**
     * The name of the parameter used by this converter.
     */
    public static final String HAS_AVRO_KEY_PARAMETER = "hasAvroKey";

    /**
     * Static and shared by every instance of this converter; the string converter renders the Avro
     * data and the mapper parses that text back into a tree.
     */
    private static final AvroToJSONStringConverter AVRO_TO_JSON_STRING_CONVERTER = new AvroToJSONStringConverter();
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Set once by a constructor; when false, the key reaches the CBOR serialization unchanged.
     */
    private final boolean hasAvroKey;

    /**
     * Constructor. It initializes {@link AvroRecordToJSONConverter} with optional parameter set to false.
     */
    public AvroRecordToJSONConverter() {
        hasAvroKey = false;
    }

    /**
     * Constructor. The parameter passed in the configuration are used to create this converter.
     *
     * @param parameters The parameters used to configure this converter.
     * @throws InvalidConfigurationException If an invalid parameter has been configured.
     */
    public AvroRecordToJSONConverter(final Map<String, Object> parameters) throws InvalidConfigurationException {
        // The superclass reads the headers parameter first, so a headers value that is not a list
        // fails before hasAvroKey is looked at.
        super(parameters);

        final Object hasAvroKeyObj = parameters.get(HAS_AVRO_KEY_PARAMETER);
        if (hasAvroKeyObj == null) {
            hasAvroKey = false;
        } else if (!(hasAvroKeyObj instanceof String)) {
            throw new InvalidConfigurationException(
                "'" + HAS_AVRO_KEY_PARAMETER + "' parameter should be a String. Set it to 'true' if the " +
                    "parameter needs to be true");
        } else {
            // parseBoolean ignores case and treats every other text as false, so "TRUE" turns key
            // conversion on while "yes" or "1" leaves it off.
            hasAvroKey = Boolean.parseBoolean((String) hasAvroKeyObj);
        }
    }

    /**
     * @return The name of the converter.
     */
    public static String getName() {
        return AVRO_RECORD_TO_JSON;
    }

    @Override
    protected Object getValue(final ConsumerRecord<?, ?> record) throws PayloadConversionException {
        // The value always goes through Avro conversion, so a plain String or byte array value
        // makes the whole record fail with a PayloadConversionException.
        return convertObjectToAvro(record.value());
    }

    @Override
    protected Object getKey(final ConsumerRecord<?, ?> record) throws PayloadConversionException {
        final Object key = record.key();
        // With hasAvroKey false, a String key is written as it is, for example "user-7" becomes
        // the JSON string "user-7" in the key field.
        return hasAvroKey ? convertObjectToAvro(key) : key;
    }

    private JsonNode convertObjectToAvro(final Object obj) throws PayloadConversionException {
        // A null key or value becomes a null field in the map and so a JSON null, which lets a
        // record with a null value still convert.
        if (obj == null) {
            return null;
        }

        if (obj instanceof GenericContainer) {
            try {
                // Parsing the rendered text into a JsonNode makes the nested Avro fields appear as
                // a structured JSON object in the output.
                return OBJECT_MAPPER.readTree(AVRO_TO_JSON_STRING_CONVERTER.convert((GenericContainer) obj));
            } catch (IOException ex) {
                throw new PayloadConversionException("Unable to convert Avro data to json node", ex);
            }
        }

        // Any other non-null object, such as a String or byte array, is refused here.
        throw new PayloadConversionException("Payload to convert to is not type of 'GenericContainer'");
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Declares both parameters as optional, with hasAvroKey typed as STRING to match the check in
     * the constructor.
     */
    public static Metadata<ConsumerRecord<?, ?>, JSON> getMetadata() {
        return new PayloadConverterMetadataBuilder<ConsumerRecord<?, ?>, JSON>()
            .name(AVRO_RECORD_TO_JSON)
            .description("Converts the key and value of a Kafka record in Avro format " +
                "into the Diffusion JSON type. This converter expects the Kafka record to contain an Avro-encoded " +
                "value. It can convert both the key and the value from Avro format to JSON. To convert a key of type " +
                "Avro, the keyType configuration in the service must be set to Avro, and the hasAvroKey parameter of " +
                "this converter should be set to true. The final output is a JSON object containing the key, value, " +
                "partition, and headers of the Kafka record.")
            .inputType(ConsumerRecord.class)
            .outputType(JSON.class)
            .defineParameter(
                HAS_AVRO_KEY_PARAMETER,
                "Specifies whether the type of the key of the record is of type Avro.",
                Metadata.Parameter.ParameterType.STRING,
                false)
            .defineParameter(
                HEADERS_PARAMETER,
                "List of headers to include in the created JSON data." +
                    "`$all` can be set as its value to include all header key value" +
                    " pairs. By default, no headers will be added.",
                Metadata.Parameter.ParameterType.LIST,
                false)
            .build();
    }
}
