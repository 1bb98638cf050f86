/*
 * Converts a JMS BytesMessage body into the binary data type byte for byte, with no charset
 * decoding, and rejects every other message type with a PayloadConversionException.
 */
package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.binary.BinaryDataType;

import jakarta.jms.BytesMessage;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import net.jcip.annotations.Immutable;

/**
 * Converter that takes a {@link BytesMessage} and converts it to a {@link Binary}.
 */
@Immutable
public final class BytesMessageToBinaryConverter implements PayloadConverter<Message, Binary> {

    private static final String NAME = "$BytesMessageToBinaryConverter";

    /**
     * DATA_TYPES comes from the PayloadConverter interface; the binary type is looked up once for
     * all conversions.
     */
    private static final BinaryDataType BINARY_DATA_TYPE = DATA_TYPES.binary();

    @Override
    public Binary convert(final Message input) throws PayloadConversionException {
        if (input instanceof BytesMessage) {
            final var bytesMessage = (BytesMessage) input;
            try {
                // An empty body is turned into an empty binary value directly instead of reading
                // the body.
                if (bytesMessage.getBodyLength() == 0) {
                    return BINARY_DATA_TYPE.readValue(new byte[]{});
                }
                return BINARY_DATA_TYPE.readValue(bytesMessage.getBody(byte[].class));
            }
            catch (final JMSException ex) {
                throw new PayloadConversionException(
                    "Failed to convert the BytesMessage to Binary",
                    ex
                );
            }
        }
        else {
            // A null input also ends here, where getClass throws NullPointerException.
            throw new PayloadConversionException(
                "Message is not a 'BytesMessage' but is of type " + input.getClass().getSimpleName()
            );
        }
    }

    /**
     * Static, so the name can be read without an instance.
     */
    public static String getName() {
        return NAME;
    }
}
