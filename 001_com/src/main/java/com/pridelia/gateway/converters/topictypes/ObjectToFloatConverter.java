/*
 * Turns a value into a Float. Null and JSON_NULL give null, and a Float comes back unchanged.
 * Other Numbers are widened to double, range-checked against the float limits, and then narrowed.
 * Any other value is parsed as text with Float.parseFloat. Range and parse failures both surface
 * as a PayloadConversionException, and the class holds no state.
 */
package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import net.jcip.annotations.ThreadSafe;

/**
 * Converts Object to Float.
 *
 */
@ThreadSafe
public final class ObjectToFloatConverter implements PayloadConverter<Object, Float> {

    /**
     * Returned by getName.
     */
    private static final String NAME = "$Object_to_Float";

    @Override
    public Float convert(Object input) throws PayloadConversionException {
        if (input == null) {
            return null;
        }

        if (input instanceof Float) {
            return (Float) input;
        }

        if (input instanceof Number) {
            // Every Number is widened to double first so all types are range-checked on one scale.
            // A BigDecimal beyond double range becomes infinite here and fails the check below.
            final double value = ((Number) input).doubleValue();

            // NaN also fails this range check
            if (!(value >= -Float.MAX_VALUE && value <= Float.MAX_VALUE)) {
                throw new PayloadConversionException("Value out of float range");
            }

            // The cast rounds to the nearest float. For example, Long 16777217 becomes
            // 1.6777216E7, and a tiny double such as 1e-50 becomes 0.0 without error.
            final float floatValue = (float) value;

            if (!Float.isFinite(floatValue)) {
                throw new PayloadConversionException("Float conversion resulted in NaN or Infinity");
            }

            return floatValue;
        }

        try {
            if (input instanceof JSON) {
                // JSON_NULL gives null; any other JSON value is parsed from its JSON text.
                return JSON_NULL.equals(input) ? null : Float.parseFloat(((JSON) input).toJsonString());
            }

            // parseFloat accepts surrounding whitespace and suffixed forms such as "1.5f".
            return Float.parseFloat(String.valueOf(input));
        }
        catch (NumberFormatException e) {
            throw new PayloadConversionException("Failed to convert the supplied value into a Float type", e);
        }
    }

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return NAME;
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<Object, Float> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, Float>()
            .name(getName())
            .description("Converts an Object value into a Float. If the value is an instance of Float, it is returned "
                + "as-is. If the value is an instance of Number and represents a valid float value, the result of its "
                + "floatValue() method is used. If the value is null, null is returned. For any other type, "
                + "Float.parseFloat is used on the result of the object's toString() method.")
            .inputType(Object.class)
            .outputType(Float.class)
            .build();
    }
}
