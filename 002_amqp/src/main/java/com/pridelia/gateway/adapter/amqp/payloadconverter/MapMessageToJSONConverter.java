/*
 * Converts a JMS MapMessage into JSON by building a Jackson object node of its entries, printing
 * it and parsing the text back into the JSON data type.
 */
package com.pridelia.gateway.adapter.amqp.payloadconverter;

import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import jakarta.jms.Message;

import net.jcip.annotations.Immutable;

/**
 * Converter to parse a {@link jakarta.jms.MapMessage} and append its content
 * to a {@link JSON}.
 */
@Immutable
public final class MapMessageToJSONConverter implements PayloadConverter<Message, JSON> {

    private static final String NAME = "$MapMessageToJSONConverter";

    @Override
    public JSON convert(final Message input) throws PayloadConversionException {
        // The text round trip is what turns the Jackson tree into the JSON type; an empty map
        // becomes an empty JSON object.
        return JSON_DATA_TYPE.fromJsonString(
            MapMessageConverter
                .validateAndGetContent(input)
                .toPrettyString()
        );
    }

    public static String getName() {
        return NAME;
    }
}
