/*
 * Validates gateway service configurations. The raw configuration is deserialized and checked
 * against a schema into the target class, and then any shared config name it refers to must be
 * registered. Errors are collected into a map keyed by field name and raised together as
 * InvalidConfigurationException. Validation for adding a service first checks that the name is
 * unique and then runs the same validation.
 */
package com.pridelia.gateway.services;

import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.services.sharedconfig.SharedConfigService;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Extends ServiceValidatorImpl. Contains common gateway service validations for all type of gateway services. For now it's only
 * shared config validation.
 */
@ThreadSafe
public class GatewayServiceValidator<T extends ServiceCoreConfiguration> extends ServiceValidatorImpl<T> {

    /**
     * The same register is passed to the superclass; this reference is used for the shared config
     * lookup below.
     */
    private final SharedConfigRegister sharedConfigRegister;
    /**
     * The class each configuration is deserialized into, fixed per validator.
     */
    private final Class<T> clazz;

    public GatewayServiceValidator(
        ObjectMapper secretResolvingObjectMapper,
        SharedConfigRegister sharedConfigRegister,
        List<ServiceRegister<?>> serviceRegisters,
        Class<T> clazz) {
        super(secretResolvingObjectMapper, sharedConfigRegister, serviceRegisters);
        this.sharedConfigRegister = sharedConfigRegister;
        this.clazz = clazz;
    }

    /**
     * Validates the service config.
     *
     * @throws InvalidConfigurationException if the config is invalid or refers to an unregistered shared config
     * @return {@link ServiceCoreConfiguration}
     */
    @Override
    public T validate(String serviceName, String serviceConfig, String schema)
        throws InvalidConfigurationException {

        // Schema or deserialization failures from the superclass are thrown before the shared
        // config check runs.
        final T serviceConfigClass = deserializeAndValidateSchema(
            serviceName,
            serviceConfig,
            schema,
            clazz);

        final String sharedConfigName= serviceConfigClass.getSharedConfigName();
        Map<String, String> errorMap = new HashMap<>();

        // A blank or missing name means no shared config is used, so nothing is looked up.
        if (!Util.isBlank(sharedConfigName)) {
            final SharedConfigService sharedConfigService =  sharedConfigRegister.getFrameworkService(sharedConfigName);
            if (sharedConfigService == null) {
                // The error is keyed by the field name sharedConfigName so it can be traced to the
                // offending field.
                errorMap.put("sharedConfigName", "SharedConfig: " + sharedConfigName + " is not registered");

            }
        }

        // Throws only when a check has added an error; otherwise the deserialized configuration is
        // returned.
        if (!errorMap.isEmpty()) {
            throw new InvalidConfigurationException(
                serviceName,
                errorMap);
        }

        return serviceConfigClass;
    }

    @Override
    public T validateForAdd(String serviceName, String serviceConfig, String schema)
        throws InvalidConfigurationException {
        // Uniqueness is checked first, so a duplicate name fails before the configuration is
        // parsed.
        validateUniqueServiceName(serviceName);
        return validate(serviceName, serviceConfig, schema);
    }

}
