package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import jakarta.jms.Message;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Converter that takes a {@link jakarta.jms.BytesMessage} and converts it into a String value.
 * <p>
 * It can also take in the parameter {@code charset} described in {@link BytesMessageConverter}.
 */
@Immutable
public final class BytesMessageToStringConverter
    extends BytesMessageConverter
    implements PayloadConverter<Message, String> {

    /**
     * The converter is looked up by this name, so changing it breaks configurations that refer to
     * it.
     */
    private static final String NAME = "$BytesMessageToStringConverter";

    /**
     * Constructor with no parameters, the parameters will be defaulted to.
     */
    public BytesMessageToStringConverter() {
        super();
    }

    /**
     * Constructor which can receive parameters specific to {@link jakarta.jms.BytesMessage}.
     *
     * @param parameters parameters for the {@link jakarta.jms.BytesMessage}
     */
    public BytesMessageToStringConverter(final Map<String, Object> parameters) {
        super(parameters);
    }

    @Override
    public String convert(final Message input) throws PayloadConversionException {
        // An empty body gives an empty string, not null.
        return validateAndGetBody(input);
    }

    public static String getName() {
        return NAME;
    }
}
