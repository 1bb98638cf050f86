package com.pridelia.gateway;

import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.SimpleConfigSecretsRegister;
import com.pridelia.gateway.config.deserializers.latest.DefaultBeanDeserializerModifier;
import com.pridelia.gateway.config.deserializers.latest.ServiceConfigDeserializer;
import com.pridelia.gateway.config.deserializers.latest.SharedCoreConfigDeserializer;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfigurationMixIn;
import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.pridelia.gateway.config.serializers.SecretConfigSerializer;
import com.pridelia.gateway.framework.ServiceType;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.util.List;

/**
 * Prepares the mapper that reads configuration: it chooses the service configuration class by
 * service type, resolves secret placeholders and records them in the registers.
 */
final class ObjectMapperCustomizer {

    private ObjectMapperCustomizer() {
    }

    /**
     * Customizes the mapper.
     *
     * @param objectMapper the mapper to customize
     * @param serviceTypes the service types of the application
     * @param module the module the deserializers are added to, then registered
     * @param sharedConfigSecretsRegister register of sharedConfig secrets
     * @param serviceConfigSecretsRegister register of service secrets
     */
    static void customize(ObjectMapper objectMapper,
                          List<ServiceType> serviceTypes,
                          SimpleModule module,
                          ConfigSecretsRegister sharedConfigSecretsRegister,
                          ConfigSecretsRegister serviceConfigSecretsRegister) {

        // These two registers are reachable only through the deserializer modifier and the
        // serializer below.
        final SimpleConfigSecretsRegister diffusionConfigSecretsRegister = new SimpleConfigSecretsRegister();
        final SimpleConfigSecretsRegister globalConfigSecretsRegister = new SimpleConfigSecretsRegister();

        module.addDeserializer(ServiceConfiguration.class,
            new ServiceConfigDeserializer(serviceTypes, serviceConfigSecretsRegister));
        module.addDeserializer(SharedCoreConfig.class, new SharedCoreConfigDeserializer(sharedConfigSecretsRegister));
        module.setDeserializerModifier(new DefaultBeanDeserializerModifier(
            diffusionConfigSecretsRegister,
            globalConfigSecretsRegister,
            sharedConfigSecretsRegister,
            serviceConfigSecretsRegister));
        // Jackson reads a module's deserializers and modifier when it is registered, so they are
        // all added to the module before this call.
        objectMapper.registerModule(module);
        objectMapper.addMixIn(ServiceConfiguration.class, ServiceConfigurationMixIn.class);

        // The core configuration deserializers look up an injected service name; with none
        // injected they leave secrets to the enclosing service deserializer.
        objectMapper.setInjectableValues(new InjectableValues.Std().addValue("serviceName", null));

        // The serializer is given the same four registers that the deserializers fill. Secrets
        // recorded while reading are therefore known when writing.
        SecretConfigSerializer.attach(objectMapper, new SecretConfigSerializer.Registers(
            diffusionConfigSecretsRegister,
            globalConfigSecretsRegister,
            sharedConfigSecretsRegister,
            serviceConfigSecretsRegister));
    }
}
