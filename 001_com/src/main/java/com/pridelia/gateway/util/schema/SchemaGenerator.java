package com.pridelia.gateway.util.schema;

import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfigurationMixIn;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kjetland.jackson.jsonSchema.JsonSchemaConfig;
import com.kjetland.jackson.jsonSchema.JsonSchemaDraft;
import com.kjetland.jackson.jsonSchema.JsonSchemaGenerator;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Utility class to generate Schema in JSON format
 */
public final class SchemaGenerator
{
    /**
     * Generate JSON Schema version 7
     *
     * @param clazz the class to generate schema
     * @return generated Schema
     */
    public <T> String generate(Class<T> clazz) {
        // The config starts as the Draft 4 preset and is then switched to Draft 07 output; unknown
        // properties are not rejected.
        final JsonSchemaConfig jsonSchemaConfig = JsonSchemaConfig
            .vanillaJsonSchemaDraft4()
            .withJsonSchemaDraft(JsonSchemaDraft.DRAFT_07)
            .withFailOnUnknownProperties(false);

        final ObjectMapper objectMapper = new ObjectMapper();
        // The mix-in must be registered before the generator is built, because the generator reads
        // the mapper's annotations.
        objectMapper.addMixIn(ServiceConfiguration.class, ServiceConfigurationMixIn.class);

        final JsonSchemaGenerator jsonSchemaGenerator = new JsonSchemaGenerator(objectMapper, jsonSchemaConfig);
        return jsonSchemaGenerator.generateJsonSchema(clazz).toPrettyString();
    }

    /**
     * Write contents to a file
     *
     * @param content of the file
     * @param fileName filename to write the content
     * @throws IOException if failed to locate path
     * @throws URISyntaxException if invalid path
     */
    public void writeToFile(String content, String fileName) throws IOException, URISyntaxException {
        // Both empty content and an empty file name are rejected up front, before any path is
        // resolved.
        if (content == null || content.isEmpty() || fileName == null || fileName.isEmpty()) {
            throw new IllegalArgumentException("Null or empty content or fileName passed");
        }

        URL url = getClass().getClassLoader().getResource("./");
        if (url == null) {
            throw new IllegalStateException("Failed to find path for resources");
        }

        String resourcePath = Paths.get(url.toURI()).toString();
        // Files.write creates the file or replaces an existing one; UTF-8 is used regardless of
        // the platform default charset.
        Files.write(Paths.get(resourcePath, fileName), content.getBytes(StandardCharsets.UTF_8));
    }
}
