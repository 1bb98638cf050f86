/*
 * Deserializes the Diffusion connection config in two passes. The input is first read into a
 * mutable JSON tree, where the listed top-level fields and every value nested under 'properties'
 * are scanned: '$' references are recorded in the register and replaced from environment or system
 * properties when found, and '\$' values are unescaped. The edited tree is then serialized back to
 * text and parsed by Jackson's default bean deserializer.
 */
package com.pridelia.gateway.config.deserializers.latest;

import com.pridelia.gateway.config.SimpleConfigSecretsRegister;
import com.pridelia.gateway.config.deserializers.ConfigSecretsHandler;
import com.pridelia.gateway.config.model.latest.DiffusionConfigImpl;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * {@link DiffusionConfigImpl} deserializer which can resolve secrets
 * to their values from the values of system environment or system properties before
 * deserializing it to its model {@link DiffusionConfigImpl}
 *
 */
@ThreadSafe
public final class DiffusionConfigDeserializer extends StdDeserializer<DiffusionConfigImpl>
        implements ResolvableDeserializer {

    private static final long serialVersionUID = 7594300881101122369L;
    /**
     * Only these top-level fields are scanned; any other field outside 'properties' passes through
     * untouched, so a new field that may hold a secret must be added here.
     */
    private static final List<String> DIFFUSION_SIMPLE_CONFIG_FIELDS = Arrays.asList(
            "url",
            "principal",
            "password",
            "reconnectIntervalMs",
            "maximumMessageSize",
            "maximumQueueSize",
            "inputBufferSize",
            "outputBufferSize"
    );

    private final SimpleConfigSecretsRegister diffusionConfigSecretsRegister;
    /**
     * Jackson's original bean deserializer for DiffusionConfigImpl, which builds the object.
     */
    private final JsonDeserializer<?> defaultDeserializer;

    public DiffusionConfigDeserializer(
            JsonDeserializer<?> defaultDeserializer,
            SimpleConfigSecretsRegister diffusionConfigSecretsRegister
    ) {
        super(DiffusionConfigImpl.class);
        this.diffusionConfigSecretsRegister = diffusionConfigSecretsRegister;
        this.defaultDeserializer = defaultDeserializer;
    }

    @Override
    public DiffusionConfigImpl deserialize(
            JsonParser jp, DeserializationContext context
    ) throws IOException {
        // The whole object is read as a tree so fields can be edited in place;
        // gatherAndReplaceSimpleSecrets casts this node to ObjectNode, so the input must be a JSON
        // object.
        final JsonNode jsonNode = context.readTree(jp);

        // For example, password "$DIFF_PASS" is recorded as ("password", "$DIFF_PASS") and
        // replaced by the value of DIFF_PASS if set; a bare "$" or a plain value is left as is.
        DIFFUSION_SIMPLE_CONFIG_FIELDS.forEach(field ->
                ConfigSecretsHandler.gatherAndReplaceSimpleSecrets(
                        jsonNode,
                        field,
                        diffusionConfigSecretsRegister::addToSimpleConfigSecretsMap
                )
        );

        // A missing 'properties' field yields null, which gatherAndReplaceMapSecrets ignores;
        // nested objects under it are walked recursively.
        ConfigSecretsHandler.gatherAndReplaceMapSecrets(
                jsonNode.get("properties"), diffusionConfigSecretsRegister);

        // The default deserializer reads a token stream, so the edited tree is re-serialized and a
        // fresh parser is advanced to its first token, the object start, before delegating.
        final JsonParser parser = new JsonFactory().createParser(jsonNode.toString());
        parser.nextToken();
        return (DiffusionConfigImpl) defaultDeserializer.deserialize(parser, context);
    }

    /**
     * Forwards resolution to the wrapped default deserializer; the cast requires that it
     * implements ResolvableDeserializer.
     */
    @Override
    public void resolve(DeserializationContext ctxt) throws JsonMappingException {
        ((ResolvableDeserializer) defaultDeserializer).resolve(ctxt);
    }
}
