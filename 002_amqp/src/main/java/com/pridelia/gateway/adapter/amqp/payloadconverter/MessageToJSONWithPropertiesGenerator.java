package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.converters.CBORContext;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.fasterxml.jackson.dataformat.cbor.CBORGenerator;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Utility class for converting an AMQP "message" to a JSON with properties format.
 *
 */
@Immutable
public final class MessageToJSONWithPropertiesGenerator {
    private static final CBORFactory CBOR_FACTORY = CBORContext.CBOR_FACTORY;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String PROPERTIES = "properties";
    private static final String MESSAGE = "payload";

    static {
        // The codec is set once on the shared factory, so that writeObject on its generators can
        // serialize the whole map, including the Jackson tree nodes stored under the payload key.
        CBOR_FACTORY.setCodec(OBJECT_MAPPER);
    }

    private MessageToJSONWithPropertiesGenerator() {
    }

    /**
     * Utility method to generate properties of an AMQP "message" in the Gateway "JSON with properties" format. Included
     * for convenience.
     *
     * @param jmsMessage the message
     * @param payload the message payload content
     * @param properties an enumeration of the property names
     * @return the message JSON
     *
     * @throws PayloadConversionException if there is a problem fetching the property
     * values from the AMQP message or formatting the result as JSON.
     */
    public static JSON generateJSONWithProperties(
        Message jmsMessage,
        Object payload,
        Enumeration<?> properties
    ) throws PayloadConversionException {
        final Map<String, Object> result = new HashMap<>();

        try {
            // A string payload is parsed as JSON text, so "{\"a\":1}" becomes an object node. A
            // string that is not valid JSON falls to the catch and is kept as a plain string.
            if (payload instanceof String) {
                result.put(MESSAGE, OBJECT_MAPPER.readTree((String) payload));
            } else {
                result.put(MESSAGE, OBJECT_MAPPER.valueToTree(payload));
            }
        } catch (JsonProcessingException ex) {
            // The raw payload is the fallback, so unparseable text is still published, as a string
            // value, rather than failing the conversion.
            result.put(MESSAGE, payload);
        }

        final Map<String, Object> messageProperties = getMessageProperties(jmsMessage, properties);

        // The properties key is left out entirely when the message has no properties, so consumers
        // must treat it as optional.
        if (!messageProperties.isEmpty()) {
            result.put(PROPERTIES, messageProperties);
        }

        return mapToJSON(result);
    }

    /**
     * The map is written as CBOR and then read back as a Diffusion JSON value, so no JSON text is
     * produced in between.
     */
    private static JSON mapToJSON(Map<String, Object> values) throws PayloadConversionException {
        try (
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            CBORGenerator generator = CBOR_FACTORY.createGenerator(baos)
        ) {
            generator.writeObject(values);
            return PayloadConverter.JSON_DATA_TYPE.readValue(baos.toByteArray());
        } catch (IOException | InvalidDataException ex) {
            throw new PayloadConversionException("Failed to format supplied map into a JSON format", ex);
        }
    }

    private static Map<String, Object> getMessageProperties(
        Message message,
        Enumeration<?> propertyNames
    ) throws PayloadConversionException {
        final Map<String, Object> properties = new HashMap<>();

        // Every name is cast to String, so an enumeration holding a non-string element fails with
        // ClassCastException, not PayloadConversionException.
        while (propertyNames.hasMoreElements()) {
            final String propertyName = (String) propertyNames.nextElement();

            try {
                // A duplicate name overwrites the earlier entry, so each property appears once in
                // the result.
                properties.put(propertyName, message.getObjectProperty(propertyName));
            } catch (JMSException ex) {
                // One unreadable property fails the whole message; no partial property map is
                // returned.
                throw new PayloadConversionException(
                    "Failed to fetch the value of property '" + propertyName + "' from the AMQP message",
                    ex
                );
            }
        }

        return properties;
    }
}
