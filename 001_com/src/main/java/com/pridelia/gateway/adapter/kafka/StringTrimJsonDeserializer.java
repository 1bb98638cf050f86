package com.pridelia.gateway.adapter.kafka;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StringDeserializer;

import java.io.IOException;

import net.jcip.annotations.Immutable;

/**
 * Jackson deserializer of strings that removes leading and trailing white space from every
 * string it reads.
 */
@Immutable
public final class StringTrimJsonDeserializer extends StringDeserializer {

    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc} The result is trimmed; null stays null.
     */
    @Override
    public String deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        final String value = super.deserialize(parser, context);
        // The superclass result may be null; it is returned unchanged, because calling trim on it
        // would throw.
        return value == null ? null : value.trim();
    }
}
