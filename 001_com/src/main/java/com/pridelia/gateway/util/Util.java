package com.pridelia.gateway.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Helper utility methods.
 *
 */
@ThreadSafe
public final class Util {

    private Util() {
    }
    /**
     * All strings are sent as UTF-8
     */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    /**
     * Checks that the string object is non-null and non-empty after trimming
     * whitespace and if so also returns a normalised copy (whitespace removed).
     *
     * @param name descriptive name of the object
     * @param value the value to check
     * @return the normalised value
     * @throws NullPointerException if {@code value == null}
     * @throws IllegalArgumentException if {@code value.trim()} has no length
     */
    public static String validateAndNormalise(String name, String value)
    {
        Objects.requireNonNull(value, name + " is null");
        // trim removes only characters at or below U+0020 from the ends; inner whitespace is kept.
        String normalisedValue = value.trim();
        if (normalisedValue.isEmpty()) {
            throw new IllegalArgumentException(name + " is empty");
        }

        return normalisedValue;
    }

    /**
     * Returns true if a string is null, empty or contains only whitespace characters.
     * <p>
     * This is a cheaper version of {@link String#trim()} as it does not create a new
     * object and performs in-place whitespace scanning.
     * <p>
     * This method uses {@link Character#isWhitespace(char)} to determine what is whitespace.
     * This is the Java determination of whitespace which is not the same as the Unicode standard.
     * Note that {@code !isBlank(string)} is not equivalent to {@link String#isBlank()}.
     * Use this method for compatibility with older Java releases.
     *
     * @param string the value to check
     * @return true if the string is null, empty or blank
     */
    public static boolean isBlank(final String string)
    {
        if (string == null)
        {
            return true;
        }
        for (int i = 0; i < string.length(); i++)
        {
            // A single non-whitespace character is enough to decide, so the scan stops at the
            // first one.
            if (Character.isWhitespace(string.charAt(i)) == false)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Get a value from the environment variables or system properties.
     *
     * @param property the name of the system property sought
     * @param defaultValue a default value to use
     * @return the normalised value
     */
    public static String getFromEnvOrSystemProps(final String property, final String defaultValue)
    {
        final String envVariable = System.getenv(property);
        // A blank environment variable counts as unset and falls through to the system property,
        // so the environment wins only when it has content.
        String value = !isBlank(envVariable) ? envVariable : System.getProperty(property, defaultValue);

        // The value may be null when the property is unset and defaultValue is null.
        return value == null ? null : value.trim();
    }

    /**
     * Get a value from the environment variables or system properties.
     *
     * @param property the name of the system property sought
     * @param defaultValue a default value to use
     * @return the normalised value
     */
    public static boolean getFromBooleanEnvOrSystemProps(final String property, final boolean defaultValue)
    {
        final String envVariable = System.getenv(property);
        // Unlike the String variant, no default is passed here, so an absent value can be told
        // apart from a present but blank one.
        String value = !isBlank(envVariable) ? envVariable : System.getProperty(property);
        if (value == null) {
            return defaultValue;
        }

        value = value.trim();
        // A system property holding only whitespace is rejected rather than treated as unset.
        if(value.isEmpty()) {
            throw new IllegalArgumentException(property + " is empty");
        }

        // Only exact true or false, in any case, is accepted; Boolean.parseBoolean alone would
        // turn "yes" into false without an error.
        if(!("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))) {
            throw new IllegalArgumentException("'" + property + "' should be either 'true' or 'false' but '"
                + value + "' is used");
        }

        return Boolean.parseBoolean(value);
    }

    /**
     * Returns the correct type for the value of the environment variables or system properties.
     * It obtains the Object to the expected type by evaluating the content of value.
     *
     * For example, if the value is an Integer (e.g. 10) the Object returned will be of
     * type Integer (10)
     *
     * @param property the name of the system property sought
     * @param defaultValue a default value to use
     * @return normalised Object for the value with the expected type
     */
    public static Object getFromEnvOrSystemPropsAndConvert(final String property, final String defaultValue)
    {
        return convertToCorrectType(getFromEnvOrSystemProps(property, defaultValue));
    }

    /**
     * Returns the correct type for the value of the Json node string passed in
     * environment variables or system properties.
     *
     * For example, if the json value is an Integer (e.g. 10) the Object returned
     * will be of type Integer (10)
     *
     * For example, if the json value is a Map e.g. {"key":"value"} the Object returned
     * will be of type Map
     *
     * For example, if the json value is a List e.g. values in array the Object returned
     * will be of type List
     *
     * @param value JsonNode to be converted to the correct type
     * @param objectMapper the object mapper
     * @return Object related to the type
     * @throws JsonProcessingException if the node cannot be read as a List or Map
     */
    public static Object convertToCorrectType(final JsonNode value, final ObjectMapper objectMapper)
        throws JsonProcessingException {
        if (value.isArray()) {
            // The node is serialised back to text and re-read, so the result is plain Java List
            // and Map values rather than JsonNode.
            return objectMapper.readValue(value.toString(), List.class);
        }

        if (value.isObject()) {
            return objectMapper.readValue(value.toString(), Map.class);
        }

        // Scalars go through text, so the JSON string "10" and the JSON number 10 both become the
        // Integer 10.
        return convertToCorrectType(value.asText());
    }

    /**
     * Create a completed future that has completed exceptionally.
     *
     * @param ex the throwable
     * @return the failed future
     */
    public static CompletableFuture<?> failedFuture(final Throwable ex) {
        final CompletableFuture<?> cf = new CompletableFuture<>();
        cf.completeExceptionally(ex);
        return cf;
    }

    /**
     * Returns the correct type for the String of the value of the environment variables or
     * system properties.
     *
     * For example, if the value is an Integer (e.g. 10) the Object returned will be of
     * type Integer (10)
     *
     * @param value to be converted to the correct type
     * @return normalised Object for the value with the expected type
     */
    private static Object convertToCorrectType(final String value) {
        // A null, empty or blank value is returned unchanged, without any attempt to parse it.
        if(isBlank(value)) {
            return value;
        }

        try {
            // The narrowest type wins: "10" gives Integer, "3000000000" gives Long and "1.5" gives
            // Double.
            return Integer.parseInt(value);
        } catch(NumberFormatException e) {
            //not an Integer so try next
        }

        // Long is tried before Double, as Double would also accept every Long value
        try {
            return Long.parseLong(value);
        } catch(NumberFormatException e) {
            //not a Long so try next
        }

        try {
            // Double.parseDouble also accepts "NaN", "Infinity" and "1d", so those become Double
            // values rather than strings.
            return Double.parseDouble(value);
        } catch(NumberFormatException e) {
            //not a Double so try next
        }

        if("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
            return Boolean.parseBoolean(value);
        }

        return value;
    }

    /**
     * Get a completable future containing Exception
     *
     * @param ex the exception
     * @return completable future containing exception
     */
    public static <U> CompletableFuture<U> getCfWithException(final Throwable ex) {
        final CompletableFuture<U> completableFuture = new CompletableFuture<>();
        completableFuture.completeExceptionally(ex);

        return completableFuture;
    }
}
