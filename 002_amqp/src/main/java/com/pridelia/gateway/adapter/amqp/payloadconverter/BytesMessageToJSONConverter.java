package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.converters.topictypes.ObjectToJSONConverter;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import jakarta.jms.Message;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Converter to take a {@link jakarta.jms.BytesMessage} and convert it into a {@link JSON}.
 * <p>
 * It can also take in the parameter {@code charset} described in {@link BytesMessageConverter}.
 */
@Immutable
public final class BytesMessageToJSONConverter
    extends BytesMessageConverter
    implements PayloadConverter<Message, JSON> {

    /**
     * The converter is looked up by this name, so changing it breaks configurations that refer to
     * it.
     */
    private static final String NAME = "$BytesMessageToJSONConverter";

    private static final ObjectToJSONConverter OBJECT_TO_JSON_CONVERTER =
        new ObjectToJSONConverter();

    /**
     * Constructor with no parameters, the parameters will be defaulted to.
     */
    public BytesMessageToJSONConverter() {
        super();
    }

    /**
     * Constructor which can receive parameters specific to {@link jakarta.jms.BytesMessage}.
     *
     * @param parameters parameters for the {@link jakarta.jms.BytesMessage}
     */
    public BytesMessageToJSONConverter(final Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public JSON convert(final Message input) throws PayloadConversionException {
        final String content = validateAndGetBody(input);
        // An empty body maps to JSON null instead of being handed to the JSON converter.
        if (content.isEmpty()) {
            return NULL_JSON;
        }
        // The decoded text goes to the shared ObjectToJSONConverter, which decides how non-JSON
        // text is represented.
        return OBJECT_TO_JSON_CONVERTER.convert(content);
    }

    public static String getName() {
        return NAME;
    }
}
