package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.java7.Streams;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Utilities for managing properties.
 *
 */
@Immutable
public final class PropertyUtils {
    private PropertyUtils() {
        // Private constructor prevents instances
    }

    /**
     * Builds a set of values from a presented {@link String}.
     *
     * @param stringValue from which to build the Set
     * @return the Set built from the values
     */
    public static Set<String> stringToSet(String stringValue) {
        // Duplicate tokens collapse into one set element.
        return ImmutableSet.from(stringToList(stringValue));
    }

    /**
     * Builds a list of values from a presented {@link String}.
     *
     * @param stringValue from which to build the Collection
     * @return the List built from the values
     */
    public static List<String> stringToList(String stringValue) {
        List<String> list = new ArrayList<>();
        stringToCollection(stringValue, list);
        return list;
    }

    /**
     * Only quoted tokens are collected. Characters outside quotes, including commas and bare
     * words, are skipped, so "a,b" yields nothing. A token opens with ' or " and closes only on
     * the same character; the other quote inside it is literal. A backslash makes the next
     * character literal. For example, "a",'b\'c' gives [a, b'c].
     */
    private static void stringToCollection(String stringValue, Collection<String> collection) {
        StringBuilder sb = new StringBuilder();
        outer:
        for (int pos = 0; pos < stringValue.length(); pos++) {
            final char c = stringValue.charAt(pos);
            if (isQuote(c)) {
                pos++;
                sb.setLength(0);
                boolean escaped = false;
                while(pos < stringValue.length()) {
                    final char vc = stringValue.charAt(pos);
                    if (escaped) {
                        sb.append(vc);
                        escaped = false;
                    }
                    else if (vc == '\\') {
                        // Escape the next character
                        escaped = true;
                    }
                    else if (vc == c) {
                        collection.add(sb.toString());
                        // Continuing the outer loop advances pos past the closing quote.
                        continue outer;
                    }
                    else {
                        sb.append(vc);
                    }
                    pos++;
                }
                // Reached when input ends inside a token, including after a trailing backslash.
                throw new IllegalArgumentException("Mis-quoted input");
            }
        }
    }

    /**
     * Returns a string representation of the set of strings which is the inverse of stringToSet
     * i.e. stringToSet(s).equals(stringToSet(setToString(stringToSet(s)))):
     *
     * This is achieved by quoting and escaping each member string, sorting them, and separating them by comma.
     *
     * @param values the set to convert
     * @return a string representation of the set
     */
    public static String setToString(Set<String> values) {
        // Sorting after quoting makes the output independent of the set's iteration order, so
        // equal sets always give equal strings.
        return Streams.stream(values).map(PropertyUtils::quoteAndEscape).sorted().collect(Collectors.joining(","));
    }

    /**
     * Quote and escape the string.
     *
     * @param string to encode
     * @return the encoded String
     */
    public static String quoteAndEscape(String string) {
        return '"' + escape(string) + '"';
    }

    /**
     * The input is returned unchanged when it has no quote or backslash. Otherwise each of those
     * gets a backslash prefix, so a"b becomes a\"b.
     */
    public static String escape(String string) {
        for (int i = 0; i < string.length(); i++) {
            char ci = string.charAt(i);
            if (!isQuote(ci) && ci != '\\') {
                continue;
            }

            StringBuilder sb = new StringBuilder(string.length() + 10);
            // Characters before the first special character need no escaping and are copied in one
            // step.
            sb.append(string, 0, i);
            while(i < string.length()) {
                char cj = string.charAt(i);
                switch (cj) {
                    case '"':
                        sb.append("\\\"");
                        break;
                    case '\'':
                        sb.append("\\'");
                        break;
                    case '\\':
                        sb.append("\\\\");
                        break;
                    default:
                        sb.append(cj);
                }
                i++;
            }
            return sb.toString();
        }

        return string;
    }

    /**
     * Unquotes and unescapes the given text.
     *
     * @param text to unquote and unescape
     * @return the unquoted and unescaped string
     * @throws IllegalArgumentException if the input is not quoted well enough
     */
    public static String unquoteAndUnescape(String text) throws IllegalArgumentException {
        return unescape(unquote(text));
    }

    /**
     * Unquotes the given text.
     *
     * @param text to unquote
     * @return the unquoted string
     * @throws IllegalArgumentException if the input cannot be unquoted
     */
    public static String unquote(String text) throws IllegalArgumentException {
        // Both ends must carry the same quote character. A lone "'" (length 1) and mixed quotes
        // such as "a' are rejected.
        if (text.length() < 2 || !isQuote(text.charAt(0)) || text.charAt(text.length() - 1) != text.charAt(0)) {
            throw new IllegalArgumentException("Invalid input: " + text);
        }

        return text.substring(1, text.length() - 1);
    }

    public static boolean isQuote(char c) {
        return c == '\'' || c == '\"';
    }

    /**
     * Unescape a previously escaped string.
     *
     * @param string to decode
     * @return the unescaped string
     * @throws IllegalArgumentException if the escape sequence is invalid
     */
    public static String unescape(String string) {
        // A backslash is dropped and the next character is kept literally, so \n becomes n. A
        // trailing lone backslash is rejected.
        if (string.indexOf('\\') < 0) {
            return string;
        }
        StringBuilder sb = new StringBuilder(string.length());
        boolean escaped = false;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (!escaped && c == '\\') {
                escaped = true;
            }
            else {
                sb.append(c);
                escaped = false;
            }
        }
        if (escaped) {
            throw new IllegalArgumentException("Invalid input: " + string);
        }
        return sb.toString();
    }

    /**
     * Converts a map to a string. Keys and values are quoted and escaped.
     *
     * @param map the map to convert
     * @return the string
     */
    public static String mapToString(Map<String, String> map) {
        final StringBuilder sb = new StringBuilder();
        sb.append('{');
        boolean separator = false;
        // Entries follow the map's own iteration order and are not sorted, unlike setToString.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (separator) {
                sb.append(',');
            }
            else {
                separator = true;
            }
            sb.append(quoteAndEscape(entry.getKey()))
                .append(':')
                .append(quoteAndEscape(entry.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    public static boolean isFixedSessionProperty(String key) {
        // An empty key is never treated as fixed.
        return !key.isEmpty() && key.charAt(0) == '$';
    }
}
