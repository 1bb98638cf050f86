/*
 * Deserializes GlobalConfig by reading it into a tree, resolving '$' secrets in
 * 'framework.threadPoolSize' and in every value nested under 'application', then re-serializing
 * the edited tree and handing it to Jackson's default bean deserializer. Every secret reference
 * found is recorded in the single global register passed in.
 */
package com.pridelia.gateway.config.deserializers.latest;

import com.pridelia.gateway.config.SimpleConfigSecretsRegister;
import com.pridelia.gateway.config.deserializers.ConfigSecretsHandler;
import com.pridelia.gateway.config.model.latest.GlobalConfig;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link GlobalConfig} deserializer which can resolve secrets to their values from the gateway configuration system
 * environment properties
 *
 */
@ThreadSafe
public final class GlobalConfigDeserializer extends StdDeserializer<GlobalConfig>
        implements ResolvableDeserializer {

    private static final long serialVersionUID = -6559444728179435358L;
    /**
     * Only this field under 'framework' is scanned; other framework fields pass through
     * unresolved.
     */
    private static final List<String> GLOBAL_FRAMEWORK_CONFIGS = Collections.singletonList("threadPoolSize");

    private final SimpleConfigSecretsRegister globalConfigSecretsRegister;
    private final JsonDeserializer<?> defaultDeserializer;

    public GlobalConfigDeserializer(
            JsonDeserializer<?> defaultDeserializer,
            SimpleConfigSecretsRegister globalConfigSecretsRegister
    ) {
        super(GlobalConfig.class);
        this.globalConfigSecretsRegister = globalConfigSecretsRegister;
        this.defaultDeserializer = defaultDeserializer;
    }

    @Override
    public GlobalConfig deserialize(
            JsonParser jp, DeserializationContext context
    ) throws IOException {
        final JsonNode jsonNode = context.readTree(jp);
        // Null when there is no 'framework' field, in which case gatherAndReplaceSimpleSecrets
        // returns without doing anything.
        final JsonNode frameworkNode = jsonNode.get("framework");

        // For example, threadPoolSize "$POOL" is recorded and, if POOL is set to "8", becomes the
        // text "8"; the replaced field is always written as a JSON string, not a number.
        GLOBAL_FRAMEWORK_CONFIGS.forEach(field ->
                ConfigSecretsHandler.gatherAndReplaceSimpleSecrets(
                        frameworkNode, field,
                        globalConfigSecretsRegister::addToSimpleConfigSecretsMap
                )
        );

        // go through all user types configurations
        ConfigSecretsHandler.gatherAndReplaceMapSecrets(jsonNode.get("application"), globalConfigSecretsRegister);

        // The edited tree is re-serialized and a new parser is moved to the object start, because
        // the default deserializer consumes tokens rather than a tree.
        final JsonParser parser = new JsonFactory().createParser(jsonNode.toString());
        parser.nextToken();
        return (GlobalConfig) defaultDeserializer.deserialize(parser, context);
    }

    /**
     * Passes resolution on to the wrapped deserializer, which must implement
     * ResolvableDeserializer for the cast to succeed.
     */
    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) defaultDeserializer).resolve(ctxt);
    }
}
