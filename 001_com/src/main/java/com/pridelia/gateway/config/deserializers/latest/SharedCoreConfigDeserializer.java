/*
 * Turns a shared core config object into a SharedCoreConfig by reading only its application field
 * and converting each value with Util.convertToCorrectType into a map. When a non-blank
 * serviceName is injected into the context, it then runs that map through ConfigSecretsHandler.
 * Any other top-level field of the object is ignored.
 */
package com.pridelia.gateway.config.deserializers.latest;

import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.deserializers.ConfigSecretsHandler;
import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Custom deserializer for extracting and dealing with application-config {@link java.util.Map}
 * stored in the {@link SharedCoreConfig} object.
 */
public final class SharedCoreConfigDeserializer extends StdDeserializer<SharedCoreConfig> {

    private static final long serialVersionUID = -2488250028621041923L;

    /**
     * Passed to ConfigSecretsHandler with the injected name, and not used at all when that name is
     * blank.
     */
    private final ConfigSecretsRegister configSecretsRegister;

    /**
     * Constructor for the shared core configuration deserializer.
     * @param configSecretsRegister whereby information about secrets is stored
     */
    public SharedCoreConfigDeserializer(final ConfigSecretsRegister configSecretsRegister) {
        super(SharedCoreConfig.class);
        this.configSecretsRegister = configSecretsRegister;
    }

    /**
     * Custom deserializer for the application config of
     * {@link SharedCoreConfig} object.
     */
    @Override
    public SharedCoreConfig deserialize(final JsonParser jsonParser, final DeserializationContext context)
            throws IOException {
        final JsonNode jsonNode = jsonParser.getCodec()
                .readTree(jsonParser);

        final SharedCoreConfig coreSharedConfig = new SharedCoreConfig();

        // An empty object, or one with no application key, yields a new SharedCoreConfig whose
        // application config is never set.
        if (jsonNode.isEmpty() || !jsonNode.has("application")) {
            return coreSharedConfig;
        }

        final JsonNode applicationNode = jsonNode.get("application");
        // fields() walks the object's properties; for a node that is not an object it yields
        // nothing, which leaves the map empty.
        final Iterator<Map.Entry<String, JsonNode>> applicationFields = applicationNode.fields();

        // A HashMap, so the order of keys in the configuration is not kept.
        final Map<String, Object> applicationMap = new HashMap<>();
        final ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();

        while (applicationFields.hasNext()) {
            final Map.Entry<String, JsonNode> fieldEntry = applicationFields.next();
            applicationMap.put(fieldEntry.getKey(),
                    Util.convertToCorrectType(fieldEntry.getValue(), mapper));
        }

        // Stored before the name check so that, with a blank name, the converted map is still
        // returned, only without secret handling.
        coreSharedConfig.setApplicationConfig(applicationMap);

        final String name = (String)context.findInjectableValue("serviceName", null, null);

        if (Util.isBlank(name)) {
            return coreSharedConfig;
        }

        // With a name such as orders injected, the converted map and orders go to the handler, and
        // its result replaces the map set above.
        Map<String,Object> updatedSharedConfig = ConfigSecretsHandler.handle(applicationMap,
            this.configSecretsRegister, name);
        coreSharedConfig.setApplicationConfig(updatedSharedConfig);
        return coreSharedConfig;
    }
}
