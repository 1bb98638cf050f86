package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;

import java.util.Enumeration;

import net.jcip.annotations.Immutable;

/**
 * Common class to parse the contents of a {@link MapMessage}.
 * <p>
 * First we parse the contents using {@link MapMessage#getObject(String)} and then
 * use {@link ObjectMapper} to generate a {@link ObjectNode} representation of the
 * parsed values.
 */
@Immutable
public final class MapMessageConverter {

    /** Object mapper to create JSON conversion of the Map. */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Static helper only; no instances.
     */
    private MapMessageConverter() {
        // PRIVATE
    }

    /**
     * Parses the contents of the MapMessage and returns the {@link ObjectNode} containing
     * information about the value of the Map.
     *
     * @param input the {@link Message} object that shall be converted
     * @return the converted object as type {@link ObjectNode}
     * @throws PayloadConversionException an exception occurred while converting the payload
     */
    public static ObjectNode validateAndGetContent(final Message input)
        throws PayloadConversionException {

        // Only MapMessage is accepted. A null input raises NullPointerException when the error
        // message is built.
        if (input instanceof MapMessage) {
            final var rootNode = OBJECT_MAPPER.createObjectNode();
            final var mapMessage = (MapMessage) input;
            try {
                final Enumeration<String> mapNames = mapMessage.getMapNames();
                while (mapNames.hasMoreElements()) {
                    final var key = mapNames.nextElement();
                    // putPOJO keeps the raw value, whether a primitive wrapper, String or byte[],
                    // for Jackson to serialise later. An empty map gives an empty object.
                    rootNode.putPOJO(key, mapMessage.getObject(key));
                }
                return rootNode;
            }
            catch (final JMSException ex) {
                throw new PayloadConversionException(
                    "Failed to parse contents of the mapMessage",
                    ex
                );
            }
        }
        else {
            throw new PayloadConversionException(
                "Message is not a 'MapMessage' but is of type " + input.getClass().getSimpleName()
            );
        }
    }
}
