package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.utils.string.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for handling configuration elements.
 *
 */
public final class ConfigurationUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationUtils.class);
    /**
     * 2^30 = 1073741824 still fits in an int. Multiplying by the long num promotes each product to
     * long.
     */
    private static final int GIGABYTE = 1024 * 1024 * 1024;
    private static final int MEGABYTE = 1024 * 1024;
    private static final int KILOBYTE = 1024;

    private ConfigurationUtils() {
    }

    /**
     * Converts text to milliseconds taking into account the optional suffix.
     * <ul>
     * <li>No suffix means no conversion is required.</li>
     * <li>Suffix <code>d</code> means days.</li>
     * <li>Suffix <code>h</code> means hours.</li>
     * <li>Suffix <code>m</code> means minutes.</li>
     * <li>Suffix <code>s</code> means seconds.</li>
     * </ul>
     *
     * @param time as text
     * @return the number of milliseconds
     * @throws IllegalArgumentException if the time was not a valid number
     */
    public static long millisNumberConverter(String time) throws IllegalArgumentException {
        // An empty string throws StringIndexOutOfBoundsException and null throws
        // NullPointerException; neither is an IllegalArgumentException.
        char lastChar = time.charAt(time.length() - 1);
        if (Character.isLetter(lastChar)) {
            // NumberFormatException is a subclass of IllegalArgumentException, so a non-numeric
            // prefix such as "xs" still matches the documented throws clause.
            final long num = Long.parseLong(time.substring(0, time.length() - 1));

            switch(Character.toLowerCase(lastChar)) {
                case 'd':
                    // num is a long, so the whole product is computed in long arithmetic. For
                    // example, "1d" gives 86400000 and "90s" gives 90000. Overflow is not checked.
                    return num * 24 * 1000 * 60 * 60;
                case 'h':
                    return num * 1000 * 60 * 60;
                case 'm':
                    return num * 1000 * 60;
                case 's':
                    return num * 1000;
                default:
                    throw new IllegalArgumentException("Invalid time " + time);
            }
        }
        return Long.parseLong(time);
    }

    /**
     * Converts number to a byte value taking into account the optional suffix.
     * <ul>
     * <li>No suffix means no conversion is required.</li>
     * <li>Suffix <code>g</code> means gigabytes.</li>
     * <li>Suffix <code>k</code> means kilobytes.</li>
     * <li>Suffix <code>m</code> means megabytes.</li>
     * </ul>
     *
     * @param number value
     * @return a number of bytes
     * @throws IllegalArgumentException if the value is invalid or cannot be represented as an int
     */
    public static int byteNumberConverter(String number) {
        long value = longByteNumberConverter(number);
        // Only the upper bound is checked here. For example, "2g" is 2147483648 and is rejected,
        // while "1g" passes.
        if (value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Can't represent " + number + " as an int");
        }
        return (int)value;
    }

    /**
     * Converts number to a byte value taking into account the optional suffix.
     * <ul>
     * <li>No suffix means no conversion is required.</li>
     * <li>Suffix <code>g</code> means gigabytes.</li>
     * <li>Suffix <code>k</code> means kilobytes.</li>
     * <li>Suffix <code>m</code> means megabytes.</li>
     * </ul>
     *
     * @param number value
     * @return a number of bytes
     * @throws IllegalArgumentException if the suffix is invalid or the result is out of range
     */
    public static long longByteNumberConverter(String number) {
        char lastChar = number.charAt(number.length() - 1);
        if (Character.isLetter(lastChar)) {
            // The explicit radix 10 only restates parseLong's default. Whitespace or a second
            // suffix letter fails parsing.
            final long num = Long.parseLong(number.substring(0, number.length() - 1), 10);

            long result;
            switch(Character.toLowerCase(lastChar)) {
                case 'k':
                    result = num * KILOBYTE;
                    break;
                case 'm':
                    result = num * MEGABYTE;
                    break;
                case 'g':
                    result = num * GIGABYTE;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid suffix " + number);
            }

            // This rejects negative sizes such as "-1k", which would be -1024. Values without a
            // suffix skip this check, so "-5" returns -5.
            if (result < 0) {
                throw new IllegalArgumentException("Invalid number out of range " + number);
            }

            return result;
        }
        return Long.parseLong(number, 10);
    }

    /**
     * Return the value of the system property name, falling back to the environment variable of the same name.
     *
     * @param key the property name
     * @return the property value, or <code>null</code> if not found
     */
    public static String getSystemProperty(String key) {
        return getSystemProperty(key, null);
    }

    /**
     * Return the value of the system property name, falling back to the environment variable of the same name.
     *
     * @param key the property name
     * @param defaultValue value to use if not found
     * @return the property value, or <code>defaultValue</code> if not found
     */
    public static String getSystemProperty(String key, String defaultValue) {
        String value = System.getProperty(key);
        // An empty system property counts as unset, so the environment variable of the same name
        // is used instead. An empty environment value also yields the default.
        if (StringUtils.isNullOrEmpty(value)) {
            value = System.getenv(key);
        }
        return StringUtils.isNullOrEmpty(value) ? defaultValue : value;
    }

    /**
     * Return the value of the system property name as an integer.
     *
     * @param key the property name
     * @return the property value, or <code>null</code> if not found or not a valid integer
     */
    public static Integer getIntegerSystemProperty(String key) {
        return getIntegerSystemProperty(key, null);
    }

    /**
     * Return the value of the system property name as an integer.
     *
     * @param key the property name
     * @param defaultValue value to use if not found or not a valid integer
     * @return the property value, or <code>defaultValue</code> if not found or not a valid integer
     */
    public static Integer getIntegerSystemProperty(String key, Integer defaultValue) {
        // The one-argument lookup is used so that the default is only returned, never parsed.
        // Surrounding whitespace makes parseInt fail, which logs a warning and returns the
        // default.
        String stringValue = getSystemProperty(key);
        if (stringValue != null) {
            try {
                return Integer.parseInt(stringValue);
            }
            catch (NumberFormatException ex) {
                LOG.warn("System property " + key + " has invalid integer value");
                return defaultValue;
            }
        }
        else {
            return defaultValue;
        }
    }

}
