package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.cbor.CBORFactory;
import com.dortaria.diffusion.datatype.binary.Binary;
import com.dortaria.diffusion.datatype.json.JSON;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

/**
 * Converts an object into a {@link JsonNode} object using Jackson.
 * <p>
 * If the value is null or the JSON null value, null will be returned. If the value is an instance of {@link JSON},
 * it will be converted using the {@link CBORFactory}. If the value is an instance of {@link Binary}, it will be
 * converted to a {@link JsonNode} using the {@code JSON_MAPPER}. Other values will be parsed from their
 * {@link String#valueOf(Object)} text and output as {@link JsonNode} types such as {@code IntNode},
 * {@code DoubleNode}, etc.
 */
@ThreadSafe
public final class ObjectToJsonNodeConverter implements PayloadConverter<Object, JsonNode> {

    private static final String NAME = "$Object_to_JsonNode";
    private static final ObjectMapper CBOR_MAPPER = new ObjectMapper(new CBORFactory());
    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();

    @Override
    @SuppressWarnings("Null")
    public JsonNode convert(Object input) throws PayloadConversionException {
        // Null is passed through as a Java null, not a NullNode.
        if (input == null) {
            return null;
        }

        try {
            if (input instanceof JSON) {
                // JSON_NULL is of type JSON but should still return null
                return JSON_NULL.equals(input) ?
                    null :
                    CBOR_MAPPER.readTree(((JSON) input).toByteArray());
            }
            else if (input instanceof Binary) {
                // Binary content is read as JSON text bytes, so it must hold UTF-8 or similar JSON
                // text, not CBOR.
                return JSON_MAPPER.readTree(((Binary) input).toByteArray());
            }
            else if (input instanceof String) {
                return JSON_MAPPER.readTree((String) input);
            }

            // Any other object is parsed from its text form, e.g. Integer 5 gives an IntNode and
            // 2.5 gives a DoubleNode; text that is not JSON, such as an unquoted word, fails here.
            return JSON_MAPPER.readTree(String.valueOf(input));

        }
        catch (IOException ex) {
            // Jackson parse errors are IOExceptions, so all read failures end up wrapped here.
            throw new PayloadConversionException("Failed to convert the supplied value into a JsonNode type", ex);
        }
    }

    /**
     * @return The name of the payload converter.
     */
    public static String getName() {
        return NAME;
    }

    /**
     * @return The metadata for the converter.
     */
    public static Metadata<Object, JsonNode> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, JsonNode>()
            .name(NAME)
            .description(
                "Converts an Object value into an instance of JsonNode. " +
                "If the value is null, it returns null. " +
                "If a numerical value is supplied, the corresponding JsonNode such as IntNode or DoubleNode is returned. " +
                "If an exception occurs when creating the JsonNode instance, a PayloadConverterException is thrown.")
            .inputType(Object.class)
            .outputType(JsonNode.class)
            .build();
    }
}
