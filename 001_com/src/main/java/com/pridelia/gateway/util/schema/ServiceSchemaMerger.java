package com.pridelia.gateway.util.schema;

import com.pridelia.gateway.util.JsonFileReader;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.kjetland.jackson.jsonSchema.JsonSchemaConfig;
import com.kjetland.jackson.jsonSchema.JsonSchemaDraft;
import com.kjetland.jackson.jsonSchema.JsonSchemaGenerator;

import java.io.IOException;

import net.jcip.annotations.ThreadSafe;

/**
 * Utility to merge application schema to a service schema.
 *
 * Instances of this class are thread-safe.
 */
@ThreadSafe
public final class ServiceSchemaMerger {
    private static final JsonSchemaConfig JSON_SCHEMA_CONFIG = JsonSchemaConfig
        .vanillaJsonSchemaDraft4()
        .withJsonSchemaDraft(JsonSchemaDraft.DRAFT_07);

    private static final String JSON_FIELD_PROPERTIES = "properties";
    private static final String JSON_FIELD_DEFINITIONS = "definitions";
    private static final String JSON_FILED_APPLICATION = "application";
    private final ObjectMapper objectMapper;
    private final JsonSchemaGenerator jsonSchemaGenerator;
    private final JsonFileReader jsonFileReader;

    /**
     * Constructor for the schema merger
     *
     * @param objectMapper jackson object mapper
     * @param jsonFileReader file reader to read schema file
     */
    public ServiceSchemaMerger(final ObjectMapper objectMapper, final JsonFileReader jsonFileReader) {
        this.objectMapper = objectMapper;
        jsonSchemaGenerator = new JsonSchemaGenerator(objectMapper, JSON_SCHEMA_CONFIG);
        this.jsonFileReader = jsonFileReader;
    }

    /**
     * Merge application schema to a service schema
     *
     * @param serviceSchemaFile Service schema to be merged with
     * @param schemaToMerge Application schema to merge
     * @return merged service schema
     * @throws IOException if failed to process the schema in the resources
     */
    public String merge(final String serviceSchemaFile, final String schemaToMerge) throws IOException {
        final JsonNode mainSchema = jsonFileReader.readFileToJsonNode(objectMapper, serviceSchemaFile);

        // Merging needs an existing properties.application node in the service schema; without
        // one, the method falls through to the exception at the end.
        final JsonNode mainSchemaPropertiesNode = mainSchema.get(JSON_FIELD_PROPERTIES);
        if (mainSchemaPropertiesNode != null && mainSchemaPropertiesNode.has(JSON_FILED_APPLICATION)) {
            // The schema is copied so that the definitions can be removed without changing the
            // parsed original.
            final ObjectNode schemaNodeToMerge = (ObjectNode) objectMapper
                .readTree(schemaToMerge)
                .deepCopy();

            //sub schema file may have "definitions".
            //Need to merge them into the mainSchema otherwise they will be nested
            final JsonNode definitionsNodeToMerge = schemaNodeToMerge.get(JSON_FIELD_DEFINITIONS);
            if (null != definitionsNodeToMerge) {
                // The definitions are wrapped under a definitions key so that the merge places
                // them at the root level of the main schema.
                final JsonNode definitionsNodeToMergeWithFieldName = objectMapper.createObjectNode()
                    .set(JSON_FIELD_DEFINITIONS, schemaNodeToMerge.get(JSON_FIELD_DEFINITIONS));

                // Removed so that the definitions do not also end up nested inside
                // properties.application.
                schemaNodeToMerge.remove(JSON_FIELD_DEFINITIONS);
                // The merge writes into mainSchema in place. This is the library's name-mangled
                // private Scala method, called from Java.
                jsonSchemaGenerator.com$kjetland$jackson$jsonSchema$JsonSchemaGenerator$$merge(mainSchema, definitionsNodeToMergeWithFieldName);
            }

            // The node is wrapped as {"properties":{"application":...}} so that the merge lands
            // the application schema at that path.
            final ObjectNode applicationNodeToMerge = (ObjectNode) objectMapper.createObjectNode().set(JSON_FILED_APPLICATION, schemaNodeToMerge);
            final ObjectNode propertiesNodeToMerge = (ObjectNode) objectMapper.createObjectNode().set(JSON_FIELD_PROPERTIES, applicationNodeToMerge);

            jsonSchemaGenerator.com$kjetland$jackson$jsonSchema$JsonSchemaGenerator$$merge(mainSchema, propertiesNodeToMerge);

            return mainSchema.toPrettyString();
        }

        throw new IllegalStateException("Schema file: " + serviceSchemaFile +
            " does not contain required Nodes to merge application schema");
    }
}
