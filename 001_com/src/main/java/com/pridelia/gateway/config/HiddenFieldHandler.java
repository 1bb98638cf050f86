package com.pridelia.gateway.config;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.config.model.latest.GlobalConfig;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.pridelia.gateway.framework.GatewayApplication;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfigType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Masks values whose schema marks them hidden, either with "hidden": true or "format": "hidden",
 * so configuration can be shown without exposing secrets.
 */
@Immutable
public final class HiddenFieldHandler {

    private static final Logger LOG = LoggerFactory.getLogger(HiddenFieldHandler.class);

    public static final String HIDDEN_FIELD_REPLACEMENT = "*******";
    private static final String APPLICATION_CONFIG_PARAM = "application";

    private final ObjectMapper objectMapper;
    private final JsonNode globalApplicationConfigSchema;
    /**
     * Shared config types and service types share this map, so a service type with the same name
     * as a shared config type replaces its schema.
     */
    private final Map<String, JsonNode> serviceSchemaMap = new HashMap<>();

    public HiddenFieldHandler(final ObjectMapper objectMapper, final GatewayApplication.ApplicationDetails applicationDetails)
        throws JsonProcessingException {
        this.objectMapper = objectMapper;

        for (final SharedConfigType sharedConfigType : applicationDetails.getSharedConfigTypes()) {
            serviceSchemaMap.put(sharedConfigType.getName(), objectMapper.readTree(sharedConfigType.getSchema()));
        }
        for (final ServiceType serviceType : applicationDetails.getServiceTypes()) {
            serviceSchemaMap.put(serviceType.getName(), objectMapper.readTree(serviceType.getSchema()));
        }
        final String globalSchema = applicationDetails.getGlobalSchema();
        // With no global schema the global configuration is returned without masking, because
        // hideHiddenFields returns at once on a null schema.
        globalApplicationConfigSchema = globalSchema == null ? null : objectMapper.readTree(globalSchema);
    }

    /**
     * Hides any hidden fields contained within the ApplicationConfiguration.
     *
     * @param configuration the application configuration containing service definitions
     * @throws IllegalStateException if the ApplicationConfiguration cannot be parsed or rewritten
     * @return a new configuration JSON object with the hidden fields replaced
     */
    public String hideApplicationConfigurationHiddenFields(final String configuration) {
        final ApplicationConfiguration applicationConfiguration;
        try {
            applicationConfiguration = objectMapper.readValue(configuration, ApplicationConfiguration.class);
        } catch (final JsonProcessingException ex) {
            // This should never happen.
            // The caller provided the configuration of the application so if
            // it can't be parsed back into a ApplicationConfiguration then
            // something is very wrong.
            throw new IllegalStateException(ex);
        }

        // Iterate over the shared configurations to hide their fields.
        final Set<SharedConfiguration> sharedConfigs = applicationConfiguration.getSharedConfigs();
        if (sharedConfigs != null) {
            for (final SharedConfiguration sharedConfiguration : sharedConfigs) {
                // An unknown type name gives a null schema, and the configuration is then left
                // unmasked rather than rejected.
                final JsonNode sharedConfigSchemaNode = serviceSchemaMap.get(sharedConfiguration.getServiceTypeName());
                // The schema is passed as both the current node and the complete schema so that
                // "$ref" pointers resolve against the root of the same type schema.
                hideHiddenFields(sharedConfigSchemaNode, sharedConfigSchemaNode, sharedConfiguration.getConfig().getApplicationConfig());
            }
        }

        // Iterate over the service configurations to hide their fields.
        final Set<ServiceConfiguration> services = applicationConfiguration.getServices();
        if (services != null) {
            for (final ServiceConfiguration serviceConfiguration : services) {
                final JsonNode serviceSchemaNode = serviceSchemaMap.get(serviceConfiguration.getServiceTypeName());
                hideHiddenFields(serviceSchemaNode, serviceSchemaNode, serviceConfiguration.getConfig().getApplicationConfig());
            }
        }

        // Hide the fields of the global configuration.
        final GlobalConfig globalConfig = applicationConfiguration.getGlobalConfig();
        if (globalConfig != null) {
            // The global application config is masked in place, so the later valueToTree sees the
            // masked values.
            hideHiddenFields(globalApplicationConfigSchema, globalApplicationConfigSchema,
                globalConfig.getGlobalApplicationConfig());
        }

        // Hide the Diffusion password.
        try {
            // The password is replaced on the tree, not on the model, so the model object itself
            // keeps the real password after this call.
            final JsonNode applicationConfigNode = objectMapper.valueToTree(applicationConfiguration);
            final JsonNode diffusionConfigNode = applicationConfigNode.get("diffusion");
            ((ObjectNode) diffusionConfigNode).put("password", HIDDEN_FIELD_REPLACEMENT);
            return objectMapper.writeValueAsString(applicationConfigNode);
        } catch (final JsonProcessingException ex) {
            // This should never happen.
            // The caller provided the configuration of the application so if
            // it can't be parsed back into a JSON string then
            // something is very wrong.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Hides any hidden fields contained within the service configuration.
     *
     * @param typeName The schema type name of the configuration which is used to hide any the hidden fields
     * @param configuration the service configuration JSON in a string format
     * @throws IllegalStateException if the service configuration cannot be parsed or rewritten
     * @return a new configuration JSON object with the hidden fields replaced
     */
    public String hideServiceHiddenFields(final String typeName, final String configuration) {
        // A null schema for an unknown type name leaves every field unmasked.
        final JsonNode applicationConfigSchema = serviceSchemaMap.get(typeName);

        final JsonNode configurationNode;
        try {
            configurationNode = objectMapper.readTree(configuration);
        } catch (final JsonProcessingException ex) {
            // This should never happen.
            // The caller provided the configuration of the application so if
            // it can't be parsed back into a JSON string then
            // something is very wrong.
            throw new IllegalStateException(ex);
        }

        final JsonNode applicationJsonNode = configurationNode.get(APPLICATION_CONFIG_PARAM);
        // A missing or empty "application" node returns the input string unchanged, so its
        // formatting is kept exactly.
        if (applicationJsonNode != null && !applicationJsonNode.isEmpty()) {
            // Masking works on a mutable Map copy because hideHiddenFields replaces values with
            // put, which the JsonNode tree does not expose.
            final Map<String, Object> applicationConfig = objectMapper.convertValue(applicationJsonNode,
                new TypeReference<Map<String, Object>>() {
                });
            hideHiddenFields(applicationConfigSchema, applicationConfigSchema, applicationConfig);
            final JsonNode newApplicationNode = objectMapper.valueToTree(applicationConfig);
            ((ObjectNode) configurationNode).replace(APPLICATION_CONFIG_PARAM, newApplicationNode);
            try {
                return objectMapper.writeValueAsString(configurationNode);
            } catch (final JsonProcessingException ex) {
                // Very unlikely we will get here
                throw new IllegalStateException(ex);
            }
        } else {
            // return the original
            return configuration;
        }
    }

    /**
     * Recursively walks the configuration next to its JSON schema and replaces hidden leaf values
     * in place. Keys with no schema entry are left untouched.
     */
    @SuppressWarnings("unchecked")
    private void hideHiddenFields(final JsonNode configurationSchemaNode, final JsonNode completeSchema,
        final Map<String, Object> configuration) {
        // Returns without change on a null or empty schema, a null or empty configuration, or a
        // schema with no "properties".
        if (configurationSchemaNode == null || configurationSchemaNode.isEmpty()) {
            return;
        }

        if (configuration == null || configuration.isEmpty()) {
            return;
        }

        final JsonNode propertiesSchemaNode = configurationSchemaNode.get("properties");
        if (propertiesSchemaNode == null || propertiesSchemaNode.isEmpty()) {
            return;
        }

        for (final Map.Entry<String, Object> configEntry : configuration.entrySet()) {
            final String configKey = configEntry.getKey();
            final JsonNode propertySchemaNode = propertiesSchemaNode.get(configKey);
            if (propertySchemaNode == null) {
                LOG.trace("No schema was found for '{}' to check if the fields need to be hidden.", configKey);
                continue;
            }

            final Object configValue = configEntry.getValue();

            final JsonNode propertyType = propertySchemaNode.get("type");
            if (propertyType == null) {
                final JsonNode propertyReferenceNode = propertySchemaNode.get("$ref");
                if (propertyReferenceNode == null) {
                    continue;
                }
                // Strip the leading '#' so the reference can be used as a JSON pointer
                final JsonNode referenceSchema = completeSchema.at(propertyReferenceNode.asText().substring(1));
                // The referenced schema is walked with the same complete schema so that nested
                // references still resolve from the root.
                hideHiddenFields(referenceSchema, completeSchema, (Map<String, Object>) configValue);
                // reference schema found and processed
                continue;
            }

            switch (propertyType.asText()) {
                case "object":
                    // A nested object schema is walked with the complete schema, so a "$ref" inside it
                    // resolves against the root of the outer schema.
                    hideHiddenFields(propertySchemaNode, completeSchema, (Map<String, Object>) configValue);
                    break;

                case "array":
                    final JsonNode itemPropertyNode = propertySchemaNode.get("items");
                    final List<Object> arrayValue = (List<Object>) configValue;
                    if (arrayValue.isEmpty()) {
                        break;
                    }
                    // Only the first element decides the element kind; a list of objects is masked
                    // in place, and any other list is replaced by a new list.
                    final Object firstValue = arrayValue.get(0);
                    if (firstValue instanceof Map<?, ?>) {
                        final List<Map<String, Object>> listOfMaps = (List<Map<String, Object>>) configValue;
                        final JsonNode itemReferenceNode = itemPropertyNode == null ? null : itemPropertyNode.get("$ref");
                        final JsonNode itemSchemaNode = itemReferenceNode == null ? itemPropertyNode
                            : completeSchema.at(itemReferenceNode.asText().substring(1));
                        listOfMaps.forEach(item -> hideHiddenFields(itemSchemaNode, completeSchema, item));
                    } else {
                        // Replacing the value during the entrySet loop is allowed because the key
                        // already exists, so the map does not change structurally.
                        configuration.put(configKey, getListWithHiddenItems(itemPropertyNode, arrayValue));
                    }
                    break;

                default:
                    // Scalar values are replaced whatever their original type, so a hidden number
                    // or boolean becomes the string mask.
                    if (fieldIsHidden(propertySchemaNode)) {
                        configuration.put(configKey, HIDDEN_FIELD_REPLACEMENT);
                    }
                    break;
            }
        }
    }

    /**
     * Every item gets the same answer, since hiddenness depends on the item schema alone, not on
     * the item value.
     */
    private List<Object> getListWithHiddenItems(final JsonNode itemPropertyNode, final List<Object> arrayValue) {
        final List<Object> newValues = new ArrayList<>();
        arrayValue.forEach(item -> {
            final boolean hiddenField = fieldIsHidden(itemPropertyNode);
            final Object newValue = hiddenField ? HIDDEN_FIELD_REPLACEMENT : item;
            newValues.add(newValue);
        });

        return newValues;
    }

    private boolean fieldIsHidden(final JsonNode propertySchemaNode) {
        final JsonNode hiddenSchema = propertySchemaNode.get("hidden");
        final JsonNode formatSchema = propertySchemaNode.get("format");
        // Either marker is enough; "hidden": false together with "format": "hidden" still counts
        // as hidden.
        return (hiddenSchema != null && hiddenSchema.asBoolean()) ||
            (formatSchema != null && "hidden".equals(formatSchema.asText()));
    }
}
