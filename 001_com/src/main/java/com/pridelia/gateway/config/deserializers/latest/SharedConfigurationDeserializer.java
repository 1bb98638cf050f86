/*
 * Wraps the default bean deserializer for a shared configuration. The default deserializer builds
 * the object; then, if the application-config map inside its core config is present and non-empty,
 * that map is passed with the shared configuration's name through ConfigSecretsHandler and the
 * returned map is stored back. Resolution is forwarded to the wrapped deserializer so that its own
 * property deserializers are set up before first use.
 */
package com.pridelia.gateway.config.deserializers.latest;

import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.deserializers.ConfigSecretsHandler;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ResolvableDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Custom deserializer for extracting and dealing with application-config {@link java.util.Map}
 * stored in the {@link com.pridelia.gateway.config.model.latest.SharedConfiguration} object.
 */
@ThreadSafe
public final class SharedConfigurationDeserializer extends StdDeserializer<SharedConfiguration>
        implements ResolvableDeserializer {

    private static final long serialVersionUID = -2488250028621041923L;

    private final ConfigSecretsRegister sharedConfigSecretsRegister;
    /**
     * Does the actual field mapping; it must also implement ResolvableDeserializer, because
     * resolve casts it.
     */
    private final JsonDeserializer<?> defaultDeserializer;

    /**
     * Constructor for the shared configuration deserializer.
     * @param defaultDeserializer The default bean deserializer
     * @param sharedConfigSecretsRegister whereby information about secrets is stored
     */
    public SharedConfigurationDeserializer(final JsonDeserializer<?> defaultDeserializer,
                                           final ConfigSecretsRegister sharedConfigSecretsRegister) {
        super(SharedConfiguration.class);
        this.sharedConfigSecretsRegister = sharedConfigSecretsRegister;
        this.defaultDeserializer = defaultDeserializer;
    }

    /**
     * Deserializes a {@link com.pridelia.gateway.config.model.latest.SharedConfiguration} with the default
     * deserializer and processes the secrets in its application-config {@link java.util.Map}.
     */
    @Override
    public SharedConfiguration deserialize(final JsonParser jsonParser, final DeserializationContext context)
            throws IOException {

        final SharedConfiguration sharedConfiguration =
            (SharedConfiguration)this.defaultDeserializer.deserialize(jsonParser, context);
        // The core config is read without a null check, so the mapped configuration is expected to
        // carry one.
        final SharedCoreConfig coreSharedConfig = sharedConfiguration.getConfig();

        final Map<String, Object> applicationConfig = coreSharedConfig.getApplicationConfig();

        // A missing or empty map has no secrets to process, so the handler is skipped and the
        // object is returned as mapped.
        if (applicationConfig == null || applicationConfig.isEmpty()) {
            return sharedConfiguration;
        }

        // The shared configuration's own name, not a service name, is what the handler receives
        // alongside the register.
        Map<String,Object> updatedSharedConfig = ConfigSecretsHandler.handle(applicationConfig,
            this.sharedConfigSecretsRegister, sharedConfiguration.getName());
        coreSharedConfig.setApplicationConfig(updatedSharedConfig);
        return sharedConfiguration;
    }

    /**
     * Jackson calls resolve after constructing deserializers; forwarding it lets the wrapped bean
     * deserializer finish its setup, and the cast throws ClassCastException if that deserializer
     * is not resolvable.
     */
    @Override
    public void resolve(final DeserializationContext ctxt)
            throws JsonMappingException {
        ((ResolvableDeserializer) this.defaultDeserializer).resolve(ctxt);

    }
}
