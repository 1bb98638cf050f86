/*
 * Turns a value into a Double. Null and JSON_NULL give null, a Double comes back unchanged, other
 * Numbers go through doubleValue, and anything else is parsed as text. Parse failures become a
 * PayloadConversionException.
 */
package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

/**
 * Converts Object to Double.
 *
 */
public class ObjectToDoubleConverter implements PayloadConverter<Object, Double> {

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return "$Object_to_Double";
    }

    @Override
    public Double convert(Object value) throws PayloadConversionException {
        if (value == null) {
            return null;
        }

        if (value instanceof Double) {
            return (Double) value;
        }

        if (value instanceof Number) {
            // Large longs may round. For example, 9007199254740993L becomes 9.007199254740992E15.
            return ((Number) value).doubleValue();
        }

        try {
            if (value instanceof JSON) {
                // The JSON text is parsed directly. For example, a JSON number 2.5 renders as
                // "2.5" and gives 2.5.
                return JSON_NULL.equals(value) ? null : Double.parseDouble(((JSON) value).toJsonString());
            }
            // parseDouble trims surrounding whitespace and accepts forms such as "NaN", "Infinity"
            // and exponents, so " 1e3 " gives 1000.0.
            return Double.parseDouble(value.toString());
        }
        catch (NumberFormatException e) {
            throw new PayloadConversionException("Failed to convert the supplied value into a Double type", e);
        }
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<Object, Double> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, Double>()
            .name(getName())
            .description("Converts an Object value into a Double. If the value is an instance of Double, it is passed "
                + "through as is. If the value is an instance of Number, the product of its doubleValue method is "
                + "used. If the value is null, null will be returned. For any other type, the Double.parseDouble "
                + "method is used on the toString value of the supplied object.")
            .inputType(Object.class)
            .outputType(Double.class)
            .build();
    }
}
