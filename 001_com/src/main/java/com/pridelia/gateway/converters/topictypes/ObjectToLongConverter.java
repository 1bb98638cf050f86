package com.pridelia.gateway.converters.topictypes;

import com.pridelia.gateway.converters.Metadata;
import com.pridelia.gateway.converters.PayloadConverterMetadataBuilder;
import com.pridelia.gateway.framework.converters.PayloadConverter;
import com.pridelia.gateway.framework.exceptions.PayloadConversionException;
import com.dortaria.diffusion.datatype.json.JSON;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Converts an {@link Object} into a {@link Long}.
 * <p>
 * If the value is null, null will be returned. If the value is an instance of {@link Long}, it will be passed
 * through as is. If the value is a string representation of a long value, Long.parseLong will be used to convert it
 * into a {@link Long}. If the value is another {@link Number} instance, it is converted only if it holds an exact
 * long value; otherwise a {@link PayloadConversionException} is thrown. All other values will have their toString
 * value used as an input into {@link Long#parseLong(String)}.
 *
 */
public final class ObjectToLongConverter implements PayloadConverter<Object, Long> {

    public static String getName() {
        return "$Object_to_Long";
    }

    @Override
    @SuppressWarnings("NumericCastThatLosesPrecision")
    public Long convert(Object value) throws PayloadConversionException {
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }
        // Long is handled just above, so every Number reaching here is checked for an exact long
        // value instead of truncated by longValue.
        if (value instanceof Number) {
            return convertFromNumber((Number) value);
        }
        try {
            if (value instanceof JSON) {
                // The JSON text must be a bare integer; a JSON string such as "\"7\"" keeps its
                // quotes and fails to parse.
                return JSON_NULL.equals(value) ? null : Long.parseLong(((JSON)value).toJsonString());
            }
            // Only plain integer text parses, e.g. "12" works while "12.0" or " 12" throw
            // NumberFormatException.
            return Long.parseLong(value.toString());
        }
        catch (NumberFormatException ex) {
            throw new PayloadConversionException("Failed to convert the supplied value into a Long type", ex);
        }
    }

    @SuppressWarnings("NumericCastThatLosesPrecision")
    private long convertFromNumber(Number input) throws PayloadConversionException {
        // Byte/Short/Integer -> trivial, exact
        if (input instanceof Integer || input instanceof Short || input instanceof Byte) {
            return input.longValue();
        }

        // Float/Double -> convert exactly and verify fractional part is empty
        if (input instanceof Double || input instanceof Float) {
            try {
                // Going through the decimal string keeps the printed value, e.g. 3.0 gives 3 while
                // 3.5 or 1E19 throw ArithmeticException; NaN and Infinity fail earlier with
                // NumberFormatException, which is not caught here.
                return new BigDecimal(String.valueOf(input)).longValueExact();
            }
            catch (ArithmeticException ex) {
                throw new PayloadConversionException("The supplied number has fractional part " +
                    "or is out of range: " + input, ex);
            }
        }

        // BigInteger -> must be within [Long.MIN_VALUE, Long.MAX_VALUE]
        if (input instanceof BigInteger) {
            BigInteger bigInt = (BigInteger) input;

            // A bit length of at most 63 means the value fits in a long
            if (bigInt.bitLength() > 63) {
                throw new PayloadConversionException("BigInteger out of long range: " +
                    bigInt);
            }

            // Safe to narrow here because the range was checked above.
            return bigInt.longValue();
        }

        // BigDecimal -> verify scale==0 and within [Long.MIN_VALUE, Long.MAX_VALUE]
        if (input instanceof BigDecimal) {
            try {
                // Succeeds only with no nonzero fraction and within range; 5.00 gives 5 while 5.1
                // throws.
                return ((BigDecimal) input).longValueExact();
            }
            catch (ArithmeticException ex) {
                throw new PayloadConversionException("The supplied number has fractional part " +
                    "or is out of range: " + input, ex);
            }
        }

        // Reached by other Number types such as AtomicLong, which are rejected rather than
        // narrowed.
        throw new PayloadConversionException("Unsupported Number type: " + input.getClass().getName());
    }

    public static Metadata<Object, Long> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, Long>()
            .name("$Object_to_Long")
            .description(
                "Converts an Object value into a Long. " +
                "If the value is an instance of Long, it is passed through as is. " +
                "If the value is an instance of Number and contains a valid long value, that will be returned. " +
                "If the value is null, null will be returned. " +
                "For any other type, the Long.parseLong method is used on the toString value of the supplied object. " +
                "It can be used to produce a value for a Diffusion INT64 data type.")
            .inputType(Object.class)
            .outputType(Long.class)
            .build();
    }
}
