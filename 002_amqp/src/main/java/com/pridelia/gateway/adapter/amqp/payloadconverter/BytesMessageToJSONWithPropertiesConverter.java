/*
 * Turns a BytesMessage into JSON that carries both its decoded body and its message properties,
 * leaving the layout to MessageToJSONWithPropertiesGenerator. The body is read through the
 * inherited charset-aware decoding, so a charset parameter applies here too.
 */
package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.util.Enumeration;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.qpid.jms.message.JmsBytesMessage;

@Immutable
public final class BytesMessageToJSONWithPropertiesConverter
    extends BytesMessageConverter
    implements PayloadConverter<Message, JSON> {

    private static final String NAME = "$BytesMessageToJSONWithPropertiesConverter";

    /**
     * Constructor with no parameters, the parameters will be defaulted to.
     */
    public BytesMessageToJSONWithPropertiesConverter() {
        // Decodes with UTF-8.
        super();
    }

    /**
     * Constructor which can receive parameters specific to {@link jakarta.jms.BytesMessage}.
     *
     * @param parameters parameters for the {@link jakarta.jms.BytesMessage}
     */
    public BytesMessageToJSONWithPropertiesConverter(final Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public JSON convert(final Message input) throws PayloadConversionException {
        final String content = validateAndGetBody(input);
        // An empty body returns JSON null at once, so the properties of such a message are not
        // included.
        if (content.isEmpty()) {
            return NULL_JSON;
        }

        try {
            // validateAndGetBody has already rejected non-BytesMessage input, but this cast also
            // needs the Qpid JmsBytesMessage implementation; any other BytesMessage throws
            // ClassCastException.
            final Enumeration<?> properties = ((JmsBytesMessage) input).getAllPropertyNames();
            return MessageToJSONWithPropertiesGenerator.generateJSONWithProperties(
                input,
                content,
                properties
            );
        }
        catch (final JMSException ex) {
            throw new PayloadConversionException(
                "Failed to fetch property names from the AMQP BytesMessage",
                ex
            );
        }
    }

    public static String getName() {
        return NAME;
    }
}
