package com.pridelia.gateway.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;

import net.jcip.annotations.Immutable;

/**
 * Utility class to read a JSON file and convert it to either a string or a {@link JsonNode}.
 *
 * Instances of this class are immutable and therefore thread-safe.
 */
@Immutable
public final class JsonFileReader {

    /**
     * Read the file given using the {@link ObjectMapper} provided into a
     * string format
     *
     * @param objectMapper The object mapper used to process the file
     * @param fileName The name of the file to be read
     * @return The contents of the file read
     */
    public String readFile(ObjectMapper objectMapper, String fileName) {
        try {
            // Pretty-printing re-serialises the parsed tree, so the returned text is normalised
            // JSON, not the file's original bytes or layout.
            return read(objectMapper, fileName).toPrettyString();
        }
        catch (IOException ex) {
            // A missing resource or unparsable JSON surfaces as an unchecked exception that names
            // the file.
            throw new IllegalArgumentException("Failed to read file '" + fileName + "'", ex);
        }
    }

    /**
     * Read the file given using the {@link ObjectMapper} provided into a
     * {@link JsonNode}
     *
     * @param objectMapper The object mapper used to process the file
     * @param fileName The name of the file to be read
     * @return The root node of the {@link JsonNode}
     */
    public JsonNode readFileToJsonNode(ObjectMapper objectMapper, String fileName) {
        try {
            return read(objectMapper, fileName);
        }
        catch (IOException ex) {
            // Unlike readFile, the message here comes only from the wrapped cause.
            throw new IllegalArgumentException(ex);
        }
    }

    private JsonNode read(ObjectMapper objectMapper, String fileName)
        throws IOException {
        // The name is resolved against the classpath through the class loader, not the file
        // system, so it should carry no leading slash.
        final URL url = getClass().getClassLoader().getResource(fileName);
        if (url == null) {
            throw new IOException("Failed to find URL for " + fileName + " in resource classpath");
        }

        final JsonNode jsonNode = objectMapper.readTree(url);
        // readTree can return null for a resource with no content, so an empty file is reported as
        // a failure rather than returned as null.
        if (jsonNode == null) {
            throw new IOException("Null JSON node found in " + url);
        }

        return jsonNode;
    }
}
