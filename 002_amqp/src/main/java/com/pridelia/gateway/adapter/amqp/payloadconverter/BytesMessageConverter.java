package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Abstract class to convert a {@link BytesMessage} to String.
 * <p>
 * In order to assist in the conversion of {@link BytesMessage} it has a parameter
 * {@code charset}. The value of the parameter is used to configure a {@link Charset}
 * to convert the byte data into a String.
 */
@Immutable
public abstract class BytesMessageConverter {

    private static final String CHARSET_PARAM = "charset";
    private static final Charset DEFAULT_CHARSET_VALUE = StandardCharsets.UTF_8;

    /**
     * Returned by subclasses for an empty body, so an empty message becomes JSON null rather than
     * a parse error.
     */
    protected static final JSON NULL_JSON = PayloadConverter.JSON_DATA_TYPE.fromJsonString("null");

    private final Charset charset;

    /**
     * Constructor with no parameters in which case the default charset {@link java.nio.charset.StandardCharsets#UTF_8}
     * is used.
     */
    public BytesMessageConverter() {
        this.charset = DEFAULT_CHARSET_VALUE;
    }

    /**
     * Constructor that allows for supplying the extra parameter {@code charset} to change the
     * charset used for the conversion.
     *
     * @param parameters parameters configured for the {@link BytesMessage}
     */
    public BytesMessageConverter(final Map<String, Object> parameters) {
        final var charSet = parameters.get(CHARSET_PARAM);

        // A missing or non-string charset falls back to UTF-8. An unknown charset name makes
        // Charset.forName throw here, at construction time.
        if (charSet instanceof String) {
            this.charset = Charset.forName((String) charSet);
        }
        else {
            this.charset = DEFAULT_CHARSET_VALUE;
        }
    }

    /**
     * Validates if the input message is a {@link BytesMessage} type and if yes then
     * converts the body into String.
     * <p>
     * If the body is empty then it returns an empty String.
     *
     * @param input the {@link Message} object that shall be converted
     * @return the converted object as type {@link String}
     * @throws PayloadConversionException an exception occurred while converting the payload
     */
    public final String validateAndGetBody(final Message input) throws PayloadConversionException {
        if (input instanceof BytesMessage) {
            final var bytesMessage = (BytesMessage) input;
            try {
                // An empty body is answered directly as an empty string, without calling getBody.
                if (bytesMessage.getBodyLength() == 0) {
                    return "";
                }
                // The bytes are decoded with the configured charset. Invalid sequences are
                // replaced rather than rejected.
                return new String(bytesMessage.getBody(byte[].class), charset);
            }
            catch (final JMSException ex) {
                throw new PayloadConversionException(
                    "Failed to convert body of the BytesMessage to String",
                    ex
                );
            }
        }
        else {
            // Any non-bytes message is rejected. A null input raises NullPointerException here
            // instead of this exception.
            throw new PayloadConversionException(
                "Message is not a 'BytesMessage' but is of type " + input.getClass().getSimpleName()
            );
        }
    }
}
