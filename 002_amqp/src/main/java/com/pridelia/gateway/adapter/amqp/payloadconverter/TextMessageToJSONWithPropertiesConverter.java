package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import net.jcip.annotations.Immutable;

import org.apache.qpid.jms.message.JmsTextMessage;

/**
 * Payload converter for converting an AMQP {@link TextMessage} to a Diffusion {@link JSON}.
 *
 * <pre>{@code
 * This converter generates a CBOR object with the following schema:
 * {
 *     "payload": {
 *         "$schema": "http://json-schema.org/draft-04/schema#",
 *         "title": "The AMQP message payload",
 *         "type": [
 *             "string",
 *             "bytes",
 *             "object"
 *         ]
 *     },
 *     "properties": {
 *         "$schema": "http://json-schema.org/draft-04/schema#",
 *         "title": "Message properties",
 *         "type": "object"
 *     }
 * }
 * }</pre>
 *
 * This converter does not accept any parameters. Its {@link #NAME name} is '{@value #NAME}'
 *
 */
@Immutable
public final class TextMessageToJSONWithPropertiesConverter extends TextMessageToJSONConverter {
    /**
     * The subclass declares its own NAME, which hides the parent's, so getName here returns the
     * properties variant.
     */
    private static final String NAME = "$TextMessageToJSONWithPropertiesConverter";

    @Override
    public JSON convert(Message input) throws PayloadConversionException {
        try {
            return MessageToJSONWithPropertiesGenerator
                .generateJSONWithProperties(
                    input,
                    TextMessageConverter.validateAndGetText(input),
                    ((JmsTextMessage) input).getAllPropertyNames()
                );
        } catch (JMSException ex) {
            throw new PayloadConversionException("Failed to fetch property names from the AMQP TextMessage", ex);
        }
    }

    /**
     * @return this converter's name.
     */
    public static String getName() {
        return NAME;
    }
}
