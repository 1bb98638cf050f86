package com.pridelia.gateway.config.deserializers.latest;

import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.deserializers.ConfigSecretsHandler;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.util.Util;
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
 * Custom deserializer for extracting and dealing with application-config {@link Map} stored in the
 * {@link ServiceCoreConfiguration} object.
 */
@ThreadSafe
public final class ServiceCoreConfigDeserializer extends StdDeserializer<ServiceCoreConfiguration>
        implements ResolvableDeserializer {

    private static final long serialVersionUID = -2488250028621041923L;

    private final ConfigSecretsRegister configSecretsRegister;
    private final JsonDeserializer<?> defaultDeserializer;

    /**
     * Constructor for the service core configuration.
     *
     * @param defaultDeserializer The default bean deserializer
     * @param configSecretsRegister whereby information about secrets is stored
     */
    public ServiceCoreConfigDeserializer(final JsonDeserializer<?> defaultDeserializer,
                                         final ConfigSecretsRegister configSecretsRegister) {
        super(ServiceCoreConfiguration.class);
        this.configSecretsRegister = configSecretsRegister;
        this.defaultDeserializer = defaultDeserializer;
    }

    /**
     * Deserializes a {@link ServiceCoreConfiguration} with the default deserializer and, when a service name is
     * injected, processes the secrets in its application-config {@link Map}.
     */
    @Override
    public ServiceCoreConfiguration deserialize(final JsonParser jsonParser, final DeserializationContext context)
        throws IOException {

        // The default bean deserializer does the binding, and this class only post-processes the
        // result.
        final ServiceCoreConfiguration serviceCoreConfiguration =
            (ServiceCoreConfiguration)this.defaultDeserializer.deserialize(jsonParser, context);

        // The service name comes from injectable values rather than JSON; when none is injected,
        // the secrets step is skipped.
        final String serviceName = (String)context.findInjectableValue("serviceName", null, null);

        if (Util.isBlank(serviceName)) {
            return serviceCoreConfiguration;
        }

        final Map<String, Object> applicationConfig = serviceCoreConfiguration.getApplicationConfig();
        // An empty or missing application config is returned unchanged, so the secrets handler
        // never sees an empty map.
        if (applicationConfig == null || applicationConfig.isEmpty()) {
            return serviceCoreConfiguration;
        }

        Map<String,Object> updatedSharedConfig = ConfigSecretsHandler.handle(applicationConfig,
            this.configSecretsRegister, serviceName);
        serviceCoreConfiguration.setApplicationConfig(updatedSharedConfig);
        return serviceCoreConfiguration;
    }

    /**
     * The wrapped default deserializer has to be resolved along with this one; the cast expects it
     * to implement ResolvableDeserializer.
     */
    @Override
    public void resolve(final DeserializationContext ctxt)
        throws JsonMappingException {
        ((ResolvableDeserializer) this.defaultDeserializer).resolve(ctxt);

    }
}
