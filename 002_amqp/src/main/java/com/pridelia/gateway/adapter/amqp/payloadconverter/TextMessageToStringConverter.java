package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import jakarta.jms.Message;

import net.jcip.annotations.Immutable;

/**
 * Payload converter for converting an AMQP {@link TextMessage} to a Diffusion {@link String}.
 * <p>
 * The {@link #NAME name} of this converter with no parameters is '{@value #NAME}'.
 * <p>
 * This converter does not accept any parameters.
 *
 */
@Immutable
public final class TextMessageToStringConverter implements PayloadConverter<Message, String> {
    private static final String NAME = "$TextMessageToStringConverter";

    @Override
    public String convert(Message input) throws PayloadConversionException {
        // Returns the text as-is, including null or empty text, with no JSON check.
        return TextMessageConverter.validateAndGetText(input);
    }

    /**
     * @return this converter's name.
     */
    public static String getName() {
        return NAME;
    }
}
