package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.converters.topictypes.ObjectToJSONConverter;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import jakarta.jms.Message;

import net.jcip.annotations.Immutable;

/**
 * Payload converter for converting an AMQP {@link TextMessage} to a Diffusion {@link JSON}.
 * <p>
 * This converter extracts the raw payload from the AMQP message. To ensure valid JSON, the Gateway performs a sanity
 * check by attempting to parse the content of a {@link TextMessage} string as JSON.
 * <p>
 * This converter does not accept any parameters. Its {@link #NAME name} is '{@value #NAME}'
 *
 */
@Immutable
public class TextMessageToJSONConverter implements PayloadConverter<Message, JSON> {
    private static final String NAME = "$TextMessageToJSONConverter";
    /**
     * One shared converter instance is used by every conversion.
     */
    private static final ObjectToJSONConverter OBJECT_TO_JSON_CONVERTER = new ObjectToJSONConverter();

    @Override
    public JSON convert(Message input) throws PayloadConversionException {
        // The text must parse as JSON, otherwise the conversion fails.
        return OBJECT_TO_JSON_CONVERTER.convert(TextMessageConverter.validateAndGetText(input));
    }

    /**
     * @return this converter's name
     */
    public static String getName() {
        return NAME;
    }
}
