package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;

import jakarta.jms.Message;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Payload converter for converting an AMQP {@link TextMessage} to a Diffusion {@link Binary}.
 * <p>
 * The {@link #NAME name} of this converter with no parameters is '{@value #NAME}'.
 * <p>
 * This converter accepts a parameter called {@value #CHARSET_PARAM}, defaulting to UTF-8.
 *
 */
@Immutable
public final class TextMessageToBinaryConverter implements PayloadConverter<Message, Binary> {
    private static final BinaryDataType BINARY_DATA_TYPE = DATA_TYPES.binary();
    private static final String NAME = "$TextMessageToBinaryConverter";
    private static final String CHARSET_PARAM = "charset";
    private static final Charset DEFAULT_CHARSET_VALUE = StandardCharsets.UTF_8;
    private final Charset charset;

    /**
     * Constructor for the default character set
     */
    public TextMessageToBinaryConverter() {
        this.charset = DEFAULT_CHARSET_VALUE;
    }

    /**
     * Constructor for using a custom character set.
     *
     * @param parameters the parameters passed to this converter make up the name, when configured. Will contain
     * {@value #CHARSET_PARAM} param, if provided.
     */
    public TextMessageToBinaryConverter(Map<String, Object> parameters) {
        // Only a String value is honoured. A missing or non-string value silently falls back to
        // UTF-8.
        Object charSet = parameters.get(CHARSET_PARAM);

        if (charSet instanceof String) {
            // Charset.forName throws for an unknown or unsupported name, so a bad charset fails
            // when the converter is built, not when a message is converted.
            this.charset = Charset.forName((String) charSet);
        } else {
            this.charset = DEFAULT_CHARSET_VALUE;
        }
    }

    @Override
    public Binary convert(Message input) throws PayloadConversionException {
        final String textValue = TextMessageConverter.validateAndGetText(input);

        // Null or empty text yields an empty binary; whitespace-only messages publish their
        // encoded characters.
        if (textValue == null || textValue.isEmpty()) {
            return BINARY_DATA_TYPE.readValue(new byte[0]);
        }

        return BINARY_DATA_TYPE.readValue(textValue.getBytes(charset));
    }

    /**
     * @return this converter's name.
     */
    public static String getName() {
        return NAME;
    }
}
