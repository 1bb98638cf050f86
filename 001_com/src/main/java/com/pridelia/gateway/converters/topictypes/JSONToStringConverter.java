package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.datatype.json.JSON;

/**
 * Converts Diffusion JSON data into a String data type containing a JSON string.
 *
 */
public final class JSONToStringConverter implements PayloadConverter<JSON, String> {

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return "$JSON_to_String";
    }

    @Override
    public String convert(final JSON value) throws PayloadConversionException {
        try {
         // Any JSON value, including null, arrays and objects, is returned as its JSON text.
         return value.toJsonString();
        }
        catch (InvalidDataException e) {
            throw new PayloadConversionException("Invalid JSON value", e);
        }
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<JSON, String> getMetadata() {
        return new PayloadConverterMetadataBuilder<JSON, String>()
            .name(getName())
            .description("Converts Diffusion JSON data into a String data type containing a JSON string.")
            .inputType(JSON.class)
            .outputType(String.class)
            .build();
    }
}
