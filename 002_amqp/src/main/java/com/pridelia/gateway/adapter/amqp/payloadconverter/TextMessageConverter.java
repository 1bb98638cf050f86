package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.exceptions.PayloadConversionException;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import net.jcip.annotations.Immutable;

/**
 * Utility class to extract a string payload from a {@link TextMessage}
 *
 */
@Immutable
public final class TextMessageConverter {
    private TextMessageConverter() {
    }

    /**
     *
     * @param input the {@link TextMessage} to convert. Cannot be {@code null}.
     * @return the extracted text
     * @throws PayloadConversionException if the supplied {@link TextMessage} cannot be converted into a string
     */
    public static String validateAndGetText(Message input) throws PayloadConversionException {
        // The instanceof check also rejects null, but building the error message then calls
        // getClass on null and throws NullPointerException instead.
        if (!(input instanceof TextMessage)) {
            throw new PayloadConversionException(
                "Message is not a 'TextMessage' but is of type " + input.getClass().getSimpleName()
            );
        }

        try {
            // getText may return null for a message whose body was never set; callers receive that
            // null unchanged.
            return ((TextMessage) input).getText();
        } catch (JMSException ex) {
            throw new PayloadConversionException("Failed to extract text from a TextMessage", ex);
        }
    }
}
