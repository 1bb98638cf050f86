/*
 * Stand-in for the publish/subscribe server: reads the session properties text of a connection
 * request. It is not the real server.
 */
package com.dortaria.diffusion.stub.server;

import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in server's reader of the {@code {"key":"value",...}} text that
 * {@link PropertyUtils#mapToString(Map)} writes for proposed session properties.
 */
final class PropertyText {

    private PropertyText() {
    }

    /**
     * @param text the text, or null
     * @return the map, empty for null or empty text
     */
    static Map<String, String> parseMap(String text) {
        final Map<String, String> result = new LinkedHashMap<>();
        if (text == null) {
            return result;
        }
        final String body = text.trim();
        if (body.length() < 2 || body.charAt(0) != '{') {
            return result;
        }
        int i = 1;
        final int end = body.lastIndexOf('}');
        while (i < end) {
            final int[] keyEnd = new int[1];
            final String key = quoted(body, i, keyEnd);
            i = keyEnd[0];
            if (key == null || i >= end || body.charAt(i) != ':') {
                break;
            }
            final String value = quoted(body, i + 1, keyEnd);
            i = keyEnd[0];
            if (value == null) {
                break;
            }
            result.put(key, value);
            if (i < end && body.charAt(i) == ',') {
                i++;
            }
        }
        return result;
    }

    /**
     * Reads one quoted, escaped string starting at {@code start}.
     */
    private static String quoted(String text, int start, int[] next) {
        if (start >= text.length() || !PropertyUtils.isQuote(text.charAt(start))) {
            return null;
        }
        final char quote = text.charAt(start);
        int i = start + 1;
        while (i < text.length() && text.charAt(i) != quote) {
            if (text.charAt(i) == '\\') {
                i++;
            }
            i++;
        }
        next[0] = i + 1;
        return PropertyUtils.unquoteAndUnescape(text.substring(start, Math.min(i + 1, text.length())));
    }
}
