/*
 * Turns a shared config's configuration text into a SharedCoreConfig by checking it against a
 * given schema with the superclass helpers. The add path first calls validateUniqueServiceName and
 * then runs the same validation as the update path. The shared config register and the other
 * service registers are passed to the superclass for its own use.
 */
package com.pridelia.gateway.services.sharedconfig;

import com.pridelia.gateway.config.model.latest.SharedCoreConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.ServiceRegister;
import com.pridelia.gateway.services.ServiceValidatorImpl;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * A validator for shared configs.
 */
@ThreadSafe
public final class SharedConfigValidator extends ServiceValidatorImpl<SharedCoreConfig> {

    /**
     * Constructor.
     * 
     * @param objectMapper the object mapper
     * @param sharedConfigRegister the shared config register
     * @param serviceRegisters the service registers
     */
    public SharedConfigValidator(ObjectMapper objectMapper,
                                 SharedConfigRegister sharedConfigRegister,
                                 List<ServiceRegister<?>> serviceRegisters) {
        super(objectMapper, sharedConfigRegister, serviceRegisters);
    }

    @Override
    public SharedCoreConfig validate(String serviceName,
                                     String serviceConfig,
                                     String schema)
        throws InvalidConfigurationException {
        // Parsing into SharedCoreConfig and the schema check are both done by one superclass
        // helper, which is given the service name as well.
        return deserializeAndValidateSchema(serviceName, serviceConfig, schema, SharedCoreConfig.class);
    }

    @Override
    public SharedCoreConfig validateForAdd(String serviceName,
                                           String serviceConfig,
                                           String schema)
        throws InvalidConfigurationException {
        // The name check comes first, so a name clash is reported before the configuration text is
        // parsed.
        validateUniqueServiceName(serviceName);
        return validate(serviceName, serviceConfig, schema);
    }
}
