package com.pridelia.gateway.adapter.kafka.converter;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.dortaria.diffusion.datatype.json.JSON;
import com.dortaria.diffusion.datatype.json.JSONDataType;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * A converter handler that transforms consumer record data into a JSON value containing all input data.
 *
 */
@Immutable
public final class SimpleRecordToJSONConverter extends ConsumerRecordToJSONConverter {

    /**
     * Name of the converter that can be referenced when configuring the Subscription Service.
     */
    public static final String SIMPLE_RECORD_TO_JSON_CONVERTER_NAME = "$Simple_Record_to_JSON";

    /**
     * Constructor for {@link SimpleRecordToJSONConverter}.
     *
     * @param objectMapper The Jackson object mapper
     * @param requiredHeaders List of required headers for conversion
     */
    public SimpleRecordToJSONConverter(ObjectMapper objectMapper, List<String> requiredHeaders) {
        // Header selection is fixed at construction; the class is marked immutable, so it is not
        // changed afterwards.
        super(objectMapper, requiredHeaders);
    }

    /**
     * Constructor for {@link SimpleRecordToJSONConverter}.
     *
     * @param config Configuration for the converter
     */
    public SimpleRecordToJSONConverter(Map<String, Object> config) throws InvalidConfigurationException {
        super(config);
    }

    /**
     * Constructor for {@link SimpleRecordToJSONConverter}.
     */
    public SimpleRecordToJSONConverter() {
        super();
    }

    /**
     * Constructor for {@link SimpleRecordToJSONConverter}.
     *
     * @param cborFactory          Factory for CBOR parser
     * @param jsonDataType         Diffusion JSON data type
     * @param objectMapper Jackson object mapper
     * @param requiredHeaders      List of required headers for conversion
     */
    SimpleRecordToJSONConverter(
        CBORFactory cborFactory,
        JSONDataType jsonDataType,
        ObjectMapper objectMapper,
        List<String> requiredHeaders) {
        // Package-private so collaborators can be injected directly instead of being built from
        // configuration.
        super(cborFactory, jsonDataType, objectMapper, requiredHeaders);
    }

    /**
     * The record value is passed through unchanged; turning it into JSON is left to the inherited
     * conversion.
     */
    @Override
    protected Object getValue(ConsumerRecord<?, ?> data) {
        return data.value();
    }

    /**
     * The record key is passed through unchanged, so a null key from Kafka stays null here.
     */
    @Override
    protected Object getKey(ConsumerRecord<?, ?> data) {
        return data.key();
    }

    /**
     * Get the name of this converter.
     *
     * @return Name of the converter
     */
    public static String getName() {
        return SIMPLE_RECORD_TO_JSON_CONVERTER_NAME;
    }

    /**
     * Get the converter metadata.
     *
     * @return metadata for this converter
     */
    public static Metadata<ConsumerRecord<?, ?>, JSON> getMetadata() {
        // The parameter name "headers" and the converter name are what configuration refers to, so
        // renaming either breaks existing configurations.
        return new PayloadConverterMetadataBuilder<ConsumerRecord<?, ?>, JSON>()
            .name(SIMPLE_RECORD_TO_JSON_CONVERTER_NAME)
            .description("It is the default converter used by the `Subscription Service`, "
                + "if no converters are specified. "
                + "This converter accepts a Kafka record and transforms it into a JSON value "
                + "containing key, value, partition and/or headers of the record.")
            .inputType(ConsumerRecord.class)
            .outputType(JSON.class)
            .defineParameter("headers",
                "List of headers to include in the created JSON data. "
                + "`$all` can be set as its value to include all header key value pairs. "
                + "By default, no headers will be added.",
                Metadata.Parameter.ParameterType.LIST, false)
            .build();
    }
}
