package com.pridelia.gateway.adapter.kafka.converter;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Converts the value of the incoming {@link ConsumerRecord} to a {@link String}.
 * A {@code byte[]} value is decoded using the configured {@link Charset};
 * any other value is converted with {@link String#valueOf(Object)}.
 */
@Immutable
public final class KafkaValueToStringConverter implements PayloadConverter<ConsumerRecord<?, ?>, String> {

    private static final String NAME = "$Kafka_value_to_String";

    /**
     * Used internally in configuring the converter. It represents the name
     * of the parameter which will hold the {@link Charset}
     */
    static final String CHARSET_PARAM = "charSet";

    private final Charset charSet;

    /**
     * Constructor. {@link Charset} is set to UTF-8.
     */
    public KafkaValueToStringConverter() {
        this.charSet = StandardCharsets.UTF_8;
    }

    /**
     * Constructor.
     *
     * @param config Map of :{@literal <K: String, V: String>} to create the converter.
     *               Supported keys are :{@literal <charSet: String>}
     * @throws InvalidConfigurationException If the configured charSet value is not supported by
     * {@link Charset}.
     */
    public KafkaValueToStringConverter(final Map<String, String> config) throws InvalidConfigurationException {
        final String charSetValue = config.get(CHARSET_PARAM);

        if (charSetValue == null) {
            this.charSet = StandardCharsets.UTF_8;
        } else {
            try {
                // Names are looked up case-insensitively by Charset; an unknown or malformed name
                // fails here at setup, not when records are converted.
                this.charSet = Charset.forName(charSetValue);
            } catch (final IllegalArgumentException ex) {
                throw new InvalidConfigurationException("Failed to parse " + CHARSET_PARAM
                        + ": '" + charSetValue + "' for " + NAME + " Payload Converter", ex);
            }
        }
    }

    @Override
    public String convert(final ConsumerRecord<?, ?> input) throws PayloadConversionException {
        final Object value = input.value();

        if (value instanceof byte[]) {
            return new String((byte[]) value, charSet);
        }

        // A null value gives the text "null", not a null result. A null record throws.
        return String.valueOf(value);
    }

    /**
     * @return The name of this converter
     */
    public static String getName() {
        return NAME;
    }

    public static Metadata<ConsumerRecord<?, ?>, String> getMetadata() {
        return new PayloadConverterMetadataBuilder<ConsumerRecord<?, ?>, String>()
            .name(NAME)
            .description("Extracts the value from the supplied Kafka record " +
                "and converts it into a String format.")
            .inputType(ConsumerRecord.class)
            .outputType(String.class)
            .build();
    }
}
