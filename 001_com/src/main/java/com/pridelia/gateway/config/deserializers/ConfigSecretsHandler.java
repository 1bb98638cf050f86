package com.pridelia.gateway.config.deserializers;

import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.SimpleConfigSecretsRegister;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BiConsumer;

import net.jcip.annotations.Immutable;

/**
 * A generic secrets retriever class registers the secrets & resolves using system environment values.
 *
 */
@Immutable
public final class ConfigSecretsHandler {

    private ConfigSecretsHandler() {

    }

    /**
     * A shared generic config secrets handler, it registers {@link String} and nested `Map<String, String>` secrets.
     * This is useful for handling secrets in nested {@link java.util.Map} in the configuration file deserializers.
     * It returns a copy of the passed map with replaced secrets for the sake of nested usages
     *
     * @param applicationConfig a {@link Map} with secrets to be read from env or system properties.
     * @param configSecretsRegister an external register for all registered secrets
     * @param serviceName the value of service's name where the passed application configuration belongs to
     * @return a copy of the passed application config param with its secrets read from env or system properties
     */
    public static Map<String, Object> handle(
            Map<String, Object> applicationConfig,
            ConfigSecretsRegister configSecretsRegister,
            String serviceName
    ) {
        // create a copy to avoid map modification exceptions
        final Map<String, Object> applicationConfigCopy = new HashMap<>(applicationConfig);

        // The loop iterates the original map and writes only to the copy, so the map being
        // iterated is never modified.
        applicationConfig.forEach((key, value) -> {
            Object updatedValue = null;

            // Nested maps are handled recursively with the same service name, so keys at any depth
            // are registered under that one service.
            if (value instanceof Map) {
                updatedValue = handle((Map<String, Object>) value, configSecretsRegister, serviceName);
            } else if (value instanceof String) {
                final String stringValue = ((String) value).trim();
                // For example, "$DB_PASS" registers the raw "$DB_PASS" under the key and then
                // looks up DB_PASS.
                if (stringValue.startsWith("$")) {
                    final String secretHolder = stringValue.substring(1);
                    // A bare "$" has nothing to look up, so the entry stays as written.
                    if (secretHolder.isEmpty()) {
                        // don't do anything since we'll just be using the password that has been supplied
                        return;
                    }

                    configSecretsRegister.addToSecretConfigsMap(serviceName, key, stringValue);
                    // if the value is not found in env or system properties, the original value is kept
                    updatedValue = Util.getFromEnvOrSystemPropsAndConvert(secretHolder, null);
                } else if (stringValue.startsWith("\\$")) {
                    // A value written as "\$..." is escaped and is unescaped instead of being
                    // resolved, so a literal leading dollar can be kept.
                    updatedValue = PropertyUtils.unescape(stringValue);
                }
            }

            // A null result, such as an unresolved lookup or a plain value, leaves the copied
            // original entry unchanged.
            if (updatedValue != null) {
                applicationConfigCopy.put(key, updatedValue);
            }
        });
        return applicationConfigCopy;
    }

    /**
     * Collect the secrets of the defined field name to the passed consumer and read it
     * from the system environment values, otherwise use its values. It removes the secrets prefix '$' or '\$' and set
     * the corresponding updated raw values to the passed {@link JsonNode}.
     *
     * @param jsonNode the passed mutable json node
     * @param fieldName the defined field name in the node
     * @param biConsumer the passed consumer for the defined field name and its secret value
     */
    public static void gatherAndReplaceSimpleSecrets(
            JsonNode jsonNode,
            String fieldName,
            BiConsumer<String, String> biConsumer
    ) {
        if (jsonNode == null) {
            return;
        }
        final JsonNode fieldNode = jsonNode.get(fieldName);
        // Absent fields and explicit JSON nulls are both left as they are.
        if (fieldNode == null || fieldNode.isNull()) {
            return;
        }
        // asText on an object or array node yields an empty string, so those nodes fall through to
        // the no-op branch.
        String fieldValue = fieldNode.asText().trim();
        if (fieldValue.startsWith("$")) {
            final String secretHolder = fieldValue.substring(1);
            if (secretHolder.isEmpty()) {
                // don't do anything since we'll just be using the password that has been supplied
                return;
            }
            // only secret identifiers with prefix '$' will be registered to the external repository
            biConsumer.accept(fieldName, fieldValue);
            // If the lookup returns null, the node keeps its "$NAME" text, although the name has
            // already been registered.
            fieldValue = Util.getFromEnvOrSystemProps(fieldValue.substring(1), null);
        } else if (fieldValue.startsWith("\\$")) {
            fieldValue = PropertyUtils.unescape(fieldValue);
        } else {
            // Plain values are returned untouched, so the node is written only when a prefix was
            // found.
            return;
        }

        if (fieldValue != null) {
            ((ObjectNode) jsonNode).put(fieldName, fieldValue);
        }
    }

    /**
     * Collect the nested secrets from the passed {@link JsonNode} and its children {@link JsonNode} to the defined
     * {@link SimpleConfigSecretsRegister} and read it from the system environment or system properties,
     * otherwise use its values. It removes the secrets prefix '$' or '\$' and set the corresponding updated raw
     * values to its mutable passed {@link JsonNode}
     * This is useful for handling secrets in nested maps in the configuration file deserializers
     *
     * @param mapNode the passed mutable map {@link JsonNode}
     * @param simpleConfigSecretsRegister the register {@link SimpleConfigSecretsRegister} for all
     *                                    registered secrets
     */
    public static void gatherAndReplaceMapSecrets(
            JsonNode mapNode,
            SimpleConfigSecretsRegister simpleConfigSecretsRegister
    ) {
        if (mapNode == null) {
            return;
        }
        // Replacing a value under an existing key does not change the set of field names, so
        // iterating while putting is expected to be fine here.
        final Iterator<String> propertiesFieldNames = mapNode.fieldNames();
        while (propertiesFieldNames.hasNext()) {
            final String fieldName = propertiesFieldNames.next();
            final JsonNode fieldNode = mapNode.get(fieldName);
            // Objects are walked recursively, while arrays and scalars are passed to the simple
            // handler, which changes only text that starts with a prefix.
            if (JsonNodeType.OBJECT.equals(fieldNode.getNodeType())) {
                gatherAndReplaceMapSecrets(fieldNode, simpleConfigSecretsRegister);
                continue;
            }
            gatherAndReplaceSimpleSecrets(
                    mapNode, fieldName, simpleConfigSecretsRegister::addToPropertiesSecretMap);
        }
    }
}
