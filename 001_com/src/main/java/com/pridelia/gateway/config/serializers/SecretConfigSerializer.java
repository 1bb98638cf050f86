package com.pridelia.gateway.config.serializers;

import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.SimpleConfigSecretsRegister;
import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ContextAttributes;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.Iterator;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Writes a configuration back as raw JSON: every value that was read from a secret placeholder
 * ("$NAME") is written as that placeholder again, so resolved secrets never leave the process.
 * The placeholders are those recorded while the secret resolving mapper read the configuration;
 * {@link #attach} makes its registers known to that mapper.
 */
@Immutable
public final class SecretConfigSerializer {

    /**
     * Only static methods; no instances.
     */
    private SecretConfigSerializer() {
    }

    /**
     * The registers a secret resolving mapper records placeholders in.
     */
    @Immutable
    public static final class Registers {
        private final SimpleConfigSecretsRegister diffusion;
        private final SimpleConfigSecretsRegister global;
        private final ConfigSecretsRegister sharedConfigs;
        private final ConfigSecretsRegister services;

        /**
         * @param diffusion placeholders of the diffusion section
         * @param global placeholders of the global application section
         * @param sharedConfigs placeholders of sharedConfigs, by name
         * @param services placeholders of services, by name
         */
        public Registers(SimpleConfigSecretsRegister diffusion,
                         SimpleConfigSecretsRegister global,
                         ConfigSecretsRegister sharedConfigs,
                         ConfigSecretsRegister services) {
            this.diffusion = diffusion;
            this.global = global;
            this.sharedConfigs = sharedConfigs;
            this.services = services;
        }
    }

    /**
     * Makes the registers known to the secret resolving mapper.
     *
     * @param secretResolvingObjectMapper the mapper
     * @param registers its registers
     */
    public static void attach(ObjectMapper secretResolvingObjectMapper, Registers registers) {
        // This replaces all default attributes of the mapper with a set holding only the
        // registers. A second call replaces the earlier registers. The attributes apply to both
        // reading and writing, which is where getRawConfiguration looks them up.
        secretResolvingObjectMapper.setDefaultAttributes(
            ContextAttributes.getEmpty().withSharedAttribute(Registers.class, registers));
    }

    /**
     * Serializes a configuration with its secret placeholders in place of the resolved values.
     *
     * @param configuration the configuration
     * @param secretResolvingObjectMapper the mapper that read the configuration
     * @param simpleObjectMapper a plain mapper used to serialize it
     * @param clazz the type the configuration is serialized as
     * @param <T> the configuration type
     * @return the raw JSON
     * @throws IllegalStateException if the configuration cannot be serialized
     */
    public static <T> String getRawConfiguration(T configuration,
                                                 ObjectMapper secretResolvingObjectMapper,
                                                 ObjectMapper simpleObjectMapper,
                                                 Class<T> clazz) {
        try {
            // The plain mapper writes the configuration, and the result is parsed back into a tree
            // so placeholders can be put into fields in place.
            final JsonNode node = simpleObjectMapper.readTree(
                simpleObjectMapper.writerFor(clazz).writeValueAsString(configuration));
            // If attach was never called, this is null. The JSON is then returned with no
            // placeholder restored.
            final Object registers = secretResolvingObjectMapper.getSerializationConfig()
                .getAttributes().getAttribute(Registers.class);
            // A root that is not an object, e.g. a null configuration written as "null", is
            // returned as written.
            if (registers instanceof Registers && node instanceof ObjectNode) {
                restore((ObjectNode) node, (Registers) registers);
            }
            // Written compact. ConfigurationFilePersister pretty prints it.
            return simpleObjectMapper.writeValueAsString(node);
        }
        catch (JsonProcessingException ex) {
            throw new IllegalStateException("Failed to serialize configuration", ex);
        }
    }

    /**
     * Each section is restored only if present. Missing sections and unexpected node types are
     * skipped rather than failing.
     */
    private static void restore(ObjectNode root, Registers registers) {
        final JsonNode diffusion = root.get(ApplicationConfiguration.DIFFUSION_PROPERTY_NAME);
        // Top-level diffusion fields are put directly, which adds the field even if the serialized
        // JSON lacked it. Nested values are handled under "properties" only.
        if (diffusion instanceof ObjectNode) {
            registers.diffusion.getSimpleConfigSecretsMap()
                .forEach((field, holder) -> ((ObjectNode) diffusion).put(field, holder));
            replaceNested(diffusion.get("properties"), registers.diffusion.getMappedConfigSecretsMap());
        }
        final JsonNode global = root.get(ApplicationConfiguration.GLOBAL_CONFIG_PROPERTY_NAME);
        if (global != null) {
            replaceNested(global.get("application"), registers.global.getMappedConfigSecretsMap());
        }
        // Shared configs are matched by "sharedConfigName" and services by "serviceName". Each
        // entry uses the placeholders recorded under that name.
        restoreServices(root.get(ApplicationConfiguration.SHARED_CONFIG_PROPERTY_NAME), "sharedConfigName",
            registers.sharedConfigs);
        restoreServices(root.get(ApplicationConfiguration.SERVICE_PROPERTY_NAME), "serviceName",
            registers.services);
    }

    private static void restoreServices(JsonNode services, String nameField, ConfigSecretsRegister register) {
        if (services == null || !services.isArray()) {
            return;
        }
        for (JsonNode service : services) {
            final JsonNode name = service.get(nameField);
            final JsonNode config = service.get("config");
            // Entries without a name or a config are left unchanged. A non-text name is looked up
            // by its text form.
            if (name != null && config != null) {
                replaceNested(config.get("application"), register.getSecretConfigs(name.asText()));
            }
        }
    }

    /**
     * Replaces, at any depth, the scalar fields named in the map by their placeholders.
     */
    private static void replaceNested(JsonNode node, Map<String, String> placeholders) {
        // Non-objects, including null, and an empty map end the walk at once.
        if (!(node instanceof ObjectNode) || placeholders.isEmpty()) {
            return;
        }
        final Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            final Map.Entry<String, JsonNode> field = fields.next();
            // The walk goes into nested objects but not into arrays. A name in the map matches in
            // every nested object: with {"password":"$PW"}, both {"a":{"password":"x"}} and
            // {"b":{"password":"y"}} get "$PW".
            if (field.getValue().isObject()) {
                replaceNested(field.getValue(), placeholders);
            }
            else if (placeholders.containsKey(field.getKey())) {
                // setValue on an ObjectNode field entry writes through to the node. Any scalar,
                // even a number, becomes the placeholder text.
                field.setValue(TextNode.valueOf(placeholders.get(field.getKey())));
            }
        }
    }
}
