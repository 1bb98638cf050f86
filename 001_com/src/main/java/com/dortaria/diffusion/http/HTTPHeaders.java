package com.dortaria.diffusion.http;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;

/**
 * The first line and header fields of an HTTP request or response.
 */
@Immutable
public final class HTTPHeaders {

    private final String firstLine;
    private final Map<String, List<String>> fields;

    private HTTPHeaders(String firstLine, Map<String, List<String>> fields) {
        this.firstLine = firstLine;
        this.fields = fields;
    }

    /**
     * Parse the headers at the start of the buffer's remaining bytes, up to and including the
     * blank line that ends them.
     * <p>
     * If the headers are complete, the buffer is left positioned just after the blank line, at
     * the start of any body. If they are not yet complete, null is returned and the position is
     * left at the limit, everything having been examined; the caller reads more after it and
     * parses again from the start.
     *
     * @param buffer the buffer
     * @return the headers, or null if the buffer does not yet hold all of them
     */
    public static HTTPHeaders parseBuffer(ByteBuffer buffer) {
        final int start = buffer.position();
        final int limit = buffer.limit();
        int end = -1;
        // The loop stops with i+3 below the limit, so every absolute get is in range. Absolute
        // gets leave the position unchanged during the scan.
        for (int i = start; i + 3 < limit; ++i) {
            if (buffer.get(i) == '\r' && buffer.get(i + 1) == '\n' &&
                buffer.get(i + 2) == '\r' && buffer.get(i + 3) == '\n') {
                end = i;
                break;
            }
        }
        if (end < 0) {
            // Nothing is consumed for later. The caller must return to the original start before
            // parsing again.
            buffer.position(limit);
            return null;
        }

        final byte[] bytes = new byte[end - start];
        // This relative get copies from start up to, but not including, the CRLFCRLF.
        buffer.get(bytes);
        // Skip the four terminator bytes so the position is at the body.
        buffer.position(end + 4);
        // ISO-8859-1 maps each byte to one char, so any bytes decode without error.
        return parse(new String(bytes, StandardCharsets.ISO_8859_1));
    }

    /**
     * Parse headers from text, with lines separated by CRLF and without the final blank line.
     *
     * @param text the text
     * @return the headers
     */
    public static HTTPHeaders parse(String text) {
        final String[] lines = text.split("\r\n");
        // The TreeMap keeps names sorted, which makes toString output stable.
        final Map<String, List<String>> fields = new TreeMap<>();
        for (int i = 1; i < lines.length; ++i) {
            final String line = lines[i];
            final int colon = line.indexOf(':');
            if (colon > 0) {
                // Names are lower-cased with the ROOT locale, so lookups do not depend on the
                // default locale. Repeated fields keep every value in arrival order.
                fields.computeIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), k -> new ArrayList<>())
                    .add(line.substring(colon + 1).trim());
            }
        }
        // split returns an empty array for text such as "\r\n" alone, hence the fallback to "".
        return new HTTPHeaders(lines.length > 0 ? lines[0].trim() : "", fields);
    }

    /**
     * @return the request or status line
     */
    public String getFirstLine() {
        return firstLine;
    }

    /**
     * @param name a field name, in any case
     * @return the value of the first field with the name, or null if there is none
     */
    public String find(String name) {
        final List<String> values = fields.get(name.toLowerCase(Locale.ROOT));
        return values == null ? null : values.get(0);
    }

    @Override
    public String toString() {
        return firstLine + ' ' + fields;
    }
}
