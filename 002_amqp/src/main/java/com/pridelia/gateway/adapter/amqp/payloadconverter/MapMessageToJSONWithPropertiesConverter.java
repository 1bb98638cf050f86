/*
 * Converts a MapMessage into JSON holding its map entries and its message properties, with the
 * layout left to MessageToJSONWithPropertiesGenerator.
 */
package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import net.jcip.annotations.Immutable;

import org.apache.qpid.jms.message.JmsMapMessage;

@Immutable
public final class MapMessageToJSONWithPropertiesConverter implements PayloadConverter<Message, JSON> {

    private static final String NAME = "$MapMessageToJSONWithPropertiesConverter";

    @Override
    public JSON convert(final Message input) throws PayloadConversionException {
        try {
            // Arguments are evaluated left to right, so a non-MapMessage fails in
            // validateAndGetContent before the cast to Qpid's JmsMapMessage, and a MapMessage from
            // another implementation fails the cast with ClassCastException. An empty map is
            // passed on, not short-circuited as an empty bytes body is.
            return MessageToJSONWithPropertiesGenerator.generateJSONWithProperties(
                input,
                MapMessageConverter.validateAndGetContent(input),
                ((JmsMapMessage) input).getAllPropertyNames()
            );
        }
        catch (final JMSException ex) {
            throw new PayloadConversionException(
                "Failed to fetch property names from the AMQP MapMessage",
                ex
            );
        }
    }

    public static String getName() {
        return NAME;
    }
}
