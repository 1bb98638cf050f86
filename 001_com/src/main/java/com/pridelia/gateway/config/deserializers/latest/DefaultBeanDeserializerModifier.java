/*
 * Hooks into Jackson's deserializer construction so that each gateway config model type gets a
 * wrapper that resolves '$' secrets in the raw JSON before delegating to the default bean
 * deserializer. One register is kept per config area (Diffusion connection, global config, shared
 * configurations, services), and the same register object is handed to every wrapper built for
 * that area.
 */
package com.pridelia.gateway.config.deserializers.latest;

import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.SimpleConfigSecretsRegister;
import com.pridelia.gateway.config.model.latest.DiffusionConfigImpl;
import com.pridelia.gateway.config.model.latest.GlobalConfig;
import com.pridelia.gateway.config.model.latest.HybridServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.PollingSourceServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.pridelia.gateway.config.model.latest.SinkServiceCoreConfig;
import com.pridelia.gateway.config.model.latest.StreamingSourceServiceCoreConfig;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.BeanDeserializerModifier;

/**
 * Generic Gateway deserializers modifier class for its config models
 *
 */
public final class DefaultBeanDeserializerModifier extends BeanDeserializerModifier {
    private static final long serialVersionUID = -6324485942175695287L;

    /**
     * Passed to each DiffusionConfigDeserializer, which records the secret references found in the
     * Diffusion connection section here.
     */
    private final SimpleConfigSecretsRegister diffusionConfigSecretsRegister;
    private final SimpleConfigSecretsRegister globalConfigSecretsRegister;
    /**
     * The non-simple register type, used for shared configurations.
     */
    private final ConfigSecretsRegister sharedConfigSecretsRegister;
    /**
     * One register shared by all four service core config types.
     */
    private final ConfigSecretsRegister serviceConfigSecretsRegister;

    public DefaultBeanDeserializerModifier(
            SimpleConfigSecretsRegister diffusionConfigSecretsRegister,
            SimpleConfigSecretsRegister globalConfigSecretsRegister,
            ConfigSecretsRegister sharedConfigSecretsRegister,
            ConfigSecretsRegister serviceConfigSecretsRegister
    ) {
        this.diffusionConfigSecretsRegister = diffusionConfigSecretsRegister;
        this.globalConfigSecretsRegister = globalConfigSecretsRegister;
        this.sharedConfigSecretsRegister = sharedConfigSecretsRegister;
        this.serviceConfigSecretsRegister = serviceConfigSecretsRegister;
    }

    /**
     * Called by Jackson while it builds the deserializer for a bean type; the passed deserializer
     * is the default bean deserializer, which every wrapper keeps and delegates to after replacing
     * secrets.
     */
    @Override
    public JsonDeserializer<?> modifyDeserializer(
            DeserializationConfig config, BeanDescription beanDesc, JsonDeserializer<?> deserializer
    ) {
        // Classes are compared by identity, so a subclass of one of these models keeps the
        // unwrapped default deserializer.
        if (beanDesc.getBeanClass() == DiffusionConfigImpl.class) {
            return new DiffusionConfigDeserializer(
                    deserializer,
                    diffusionConfigSecretsRegister
            );
        } else if (beanDesc.getBeanClass() == GlobalConfig.class) {
            return new GlobalConfigDeserializer(deserializer, globalConfigSecretsRegister);
        } else if (beanDesc.getBeanClass() == SharedConfiguration.class) {
            return new SharedConfigurationDeserializer(deserializer, sharedConfigSecretsRegister);
        } else if (beanDesc.getBeanClass() == PollingSourceServiceCoreConfig.class
                || beanDesc.getBeanClass() == StreamingSourceServiceCoreConfig.class
                || beanDesc.getBeanClass() == HybridServiceCoreConfig.class
                || beanDesc.getBeanClass() == SinkServiceCoreConfig.class) {
            // The polling source, streaming source, hybrid and sink core configs share one wrapper
            // type and one register.
            return new ServiceCoreConfigDeserializer(deserializer, serviceConfigSecretsRegister);
        }

        // Any other type keeps Jackson's deserializer unchanged.
        return deserializer;
    }
}
