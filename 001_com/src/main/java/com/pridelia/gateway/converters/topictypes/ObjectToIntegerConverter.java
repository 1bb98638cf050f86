/*
 * Turns a value into an Integer without silent truncation. Null and JSON_NULL give null, and an
 * Integer comes back unchanged. Other Numbers go through convertFromNumber, which accepts a value
 * only when it is whole and inside int range. Any other value is parsed as text by
 * Integer.parseInt. Range, fraction, unsupported-type and parse failures all surface as a
 * PayloadConversionException.
 */
package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Converts Object to Integer.
 *
 */
@ThreadSafe
public final class ObjectToIntegerConverter implements PayloadConverter<Object, Integer> {

    /**
     * Returned by getName.
     */
    private static final String NAME = "$Object_to_Integer";

    @Override
    public Integer convert(Object input) throws PayloadConversionException {
        if (input == null) {
            return null;
        }

        if (input instanceof Integer) {
            return (Integer) input;
        }

        if (input instanceof Number) {
            // Non-Integer numbers get a per-type exact conversion, so fractions and overflow raise
            // an error instead of being truncated.
            return convertFromNumber((Number) input);
        }

        try {
            if (input instanceof JSON) {
                // The JSON text is parsed as an int. For example, JSON 7 gives 7, but JSON 7.0
                // fails because parseInt rejects a decimal point.
                return JSON_NULL.equals(input) ? null : Integer.parseInt(((JSON) input).toJsonString());
            }

            // parseInt accepts only an optional sign and digits. For example, "+12" gives 12,
            // while " 12" and "12.0" throw.
            return Integer.parseInt(String.valueOf(input));
        }
        catch (NumberFormatException e) {
            throw new PayloadConversionException("Failed to convert the supplied value into an Integer type", e);
        }
    }

    /**
     * @return name of the converter.
     */
    public static String getName() {
        return NAME;
    }

    private int convertFromNumber(Number input) throws PayloadConversionException {
        // Byte and short values always fit in an int.
        if (input instanceof Short || input instanceof Byte) {
            return input.intValue();
        }

        if (input instanceof Double || input instanceof Float || input instanceof Long) {
            try {
                // Going through the decimal string keeps the value exact, and intValueExact
                // accepts a zero fractional part. For example, 3.0 gives "3.0" and then 3, while
                // 3.5 throws. Values out of int range also throw, such as 3000000000L or 1e10,
                // which becomes "1.0E10".
                return new BigDecimal(String.valueOf(input)).intValueExact();
            }
            catch (ArithmeticException e) {
                throw new PayloadConversionException(
                    "The supplied number has fractional part or is out of range: " + input, e);
            }
        }

        if (input instanceof BigInteger) {
            final BigInteger bigInt = (BigInteger) input;

            // bitLength excludes the sign bit, so 31 or fewer bits is exactly int range.
            // 2147483647 and -2147483648 both have 31 bits and pass; 2147483648 has 32 and fails.
            if (bigInt.bitLength() > 31) {
                throw new PayloadConversionException("BigInteger out of integer range: " + bigInt);
            }
            return bigInt.intValue();
        }

        if (input instanceof BigDecimal) {
            try {
                // Same exactness rule as above. For example, 42.00 gives 42, while 42.5 throws.
                return ((BigDecimal) input).intValueExact();
            }
            catch (ArithmeticException e) {
                throw new PayloadConversionException(
                    "The supplied number has fractional part or is out of range: " + input, e);
            }
        }

        // Any other Number subclass, such as AtomicInteger or AtomicLong, is rejected here rather
        // than converted.
        throw new PayloadConversionException("Unsupported Number type: " + input.getClass().getName());
    }

    /**
     * Static method to return the metadata of this {@link PayloadConverter}.
     * @return the {@link Metadata} object for this {@link PayloadConverter}
     */
    public static Metadata<Object, Integer> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, Integer>()
            .name(getName())
            .description("Converts an Object value into an Integer. If the value is an instance of Integer, it is "
                + "returned as-is. If the value is an instance of Number and contains a valid integer value, that "
                + "will be returned. If the numerical value has a decimal value, a PayloadConverterException is "
                + "thrown. If the value is null, null is returned. For any other type, Integer.parseInt is used on "
                + "the result of the object's toString() method.")
            .inputType(Object.class)
            .outputType(Integer.class)
            .build();
    }
}
