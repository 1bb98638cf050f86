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
 * Converts an {@link Object} into a {@link Short}.
 * <p>
 * If the value is null, null will be returned. If the value is an instance of {@link Short}, it will be passed
 * through as is. If the value is a string representation of a short value, Short.parseShort will be used to convert it
 * into a {@link Short}. If the value is another {@link Number} instance, it is converted only if it holds an exact
 * short value. All other values will have their toString value used as an input into
 * {@link Short#parseShort(String)}.
 * <p>Note: conversion may throw {@link PayloadConversionException} for invalid inputs:
 * <ul>
 *  <li>numbers with fractional parts (decimals)
 *  <li>{@link Float}, {@link Double}, {@link BigDecimal}, {@link BigInteger}, or integral numbers
 *      that exceed the {@code short} range
 * </ul>
 * <p>
 * Examples:
 * <ul>
 *   <li><code>-32768</code>, <code>"-32768"</code>, <code>32767E0</code>, <code>new BigInteger("32767")</code> → valid
 *   <li><code>1234.5</code>, <code>-0.1</code>, <code>"12.0"</code>, <code>new BigDecimal("1E-3")</code> → throws
 *   <code>PayloadConversionException</code>
 *   <li><code>32768</code>, <code>"-32769"</code>, <code>32768E0</code>, <code>-32769E1</code> → throws
 *   <code>PayloadConversionException</code>
 * </ul>
 */
@ThreadSafe
public final class ObjectToShortConverter implements PayloadConverter<Object, Short> {

    private static final String NAME = "$Object_to_Short";

    @Override
    @SuppressWarnings("NumericCastThatLosesPrecision")
    public Short convert(Object input) throws PayloadConversionException {
        if (input == null) {
            return null;
        }

        if (input instanceof Short) {
            // Returned as the same instance, with no copy made.
            return (Short) input;
        }

        if (input instanceof Number) {
            return convertFromNumber((Number) input);
        }

        try {
            if (input instanceof JSON) {
                // The JSON text must be a bare integer within short range; a quoted JSON string
                // keeps its quotes and fails.
                return JSON_NULL.equals(input) ? null : Short.parseShort(((JSON) input).toJsonString());
            }

            // Text such as "12.0" or "32768" makes parseShort throw, and the error is wrapped
            // below.
            return Short.parseShort(String.valueOf(input));
        }
        catch (NumberFormatException ex) {
            throw new PayloadConversionException("Failed to convert the supplied value into a Short type", ex);
        }
    }

    @SuppressWarnings("NumericCastThatLosesPrecision")
    private short convertFromNumber(Number input) throws PayloadConversionException {
        // Byte -> always fits
        if (input instanceof Byte) {
            return input.shortValue();
        }

        // Long/Integer -> fits if within Short's range
        if (input instanceof Long || input instanceof Integer) {
            long longValue = input.longValue();
            // Bounds are checked on the widened long, e.g. 32768 is rejected while -32768 is
            // accepted.
            if (longValue < Short.MIN_VALUE || longValue > Short.MAX_VALUE) {
                throw new PayloadConversionException("Numeric value is outside the Short range: " + longValue);
            }

            // The cast cannot lose data after the range check.
            return (short) longValue;
        }

        // Float/Double -> convert exactly and verify fractional part is empty
        if (input instanceof Double || input instanceof Float) {
            try {
                // The value passes through its decimal text, so 32767E0 is accepted while 32768E0
                // or -0.1 throw; NaN and Infinity raise NumberFormatException from the BigDecimal
                // constructor, which this catch does not handle.
                return new BigDecimal(String.valueOf(input)).shortValueExact();
            }
            catch (ArithmeticException ex) {
                throw new PayloadConversionException("The supplied number has fractional part " +
                    "or is out of range: " + input, ex);
            }
        }

        // BigInteger -> exact if it fits in range
        if (input instanceof BigInteger) {
            try {
                // Throws for any value outside -32768 to 32767; BigInteger has no fraction, so
                // only the range can fail.
                return ((BigInteger) input).shortValueExact();
            }
            catch (ArithmeticException ex) {
                throw new PayloadConversionException("The supplied number has fractional part " +
                    "or is out of range: " + input, ex);
            }
        }

        // BigDecimal -> verify scale == 0 and that it fits
        if (input instanceof BigDecimal) {
            try {
                // Values with a nonzero fraction, such as 1E-3, throw, as do values out of range;
                // trailing zeros like 12.0 are accepted.
                return ((BigDecimal) input).shortValueExact();
            }
            catch (ArithmeticException ex) {
                throw new PayloadConversionException("The supplied number has fractional part " +
                    "or is out of range: " + input, ex);
            }
        }

        // Other Number types, such as AtomicInteger, reach here and are rejected rather than
        // narrowed.
        throw new PayloadConversionException("Unsupported Number type: " + input.getClass().getName());
    }

    public static String getName() {
        return NAME;
    }

    public static Metadata<Object, Short> getMetadata() {
        return new PayloadConverterMetadataBuilder<Object, Short>()
            .name(NAME)
            .description(
                "Converts an Object value into a Short. " +
                "If the value is an instance of Short, it is passed through as is. " +
                "If the value is an instance of Number and contains a valid short value, that will be returned. " +
                "If the numerical value has a decimal value, a PayloadConverterException is thrown. " +
                "If the value is null, null will be returned. " +
                "For any other type, the Short.parseShort method is used on the toString value of the supplied object.")
            .inputType(Object.class)
            .outputType(Short.class)
            .build();
    }
}
