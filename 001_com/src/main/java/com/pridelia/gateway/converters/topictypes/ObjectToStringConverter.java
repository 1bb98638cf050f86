package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.dortaria.diffusion.datatype.json.JSON;

/**
 * Converts an {@link Object} into a {@link String}.
 * <p>
 * If the value is null or the JSON null value, null will be returned. If the value is an instance of {@link JSON}, its JSON string is returned. If the value is an instance of {@link String}, it will be passed through as is. For all other types, the value of its toString method will be used.
 *
 */
public final class ObjectToStringConverter implements PayloadConverter<Object, String> {

    public static String getName() {
        // Must match the name given in the metadata below.
        return "$Object_to_String";
    }

    @Override
    public String convert(Object value) {
        // JSON_NULL is of type JSON but should still return null
        if (value instanceof JSON) {
            // Checked before the null test, so the JSON null value gives a Java null rather than
            // the text null; other JSON values give their JSON text, e.g. a string value keeps its
            // quotes.
            return JSON_NULL.equals(value) ? null : ((JSON)value).toJsonString();
        }
        // String.valueOf returns a String input as the same instance, so strings pass through
        // unchanged.
        return value == null ? null : String.valueOf(value);
    }
    
    public static Metadata<Object, String> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, String>()
            .name("$Object_to_String")
            .description(
                "Converts an Object value into a String. " +
                "If the value is an instance of String, it is passed through as is. " +
                "If the value is null, null will be returned. " +
                "For any other type the value of its toString method is used.")
            .inputType(Object.class)
            .outputType(String.class)
            .build();
    }
}
