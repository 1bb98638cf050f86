package com.pridelia.gateway.services;

import static java.util.Objects.nonNull;

import com.pridelia.gateway.config.ServiceCoreConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.services.sharedconfig.SharedConfigRegister;
import com.pridelia.gateway.util.schema.SchemaValidationException;
import com.pridelia.gateway.util.schema.SchemaValidator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Abstract implementation of {@link ServiceValidator} that performs general validation rules.
 *
 * @param <T> a specific implementation of {@link ServiceCoreConfig}
 */
@ThreadSafe
public abstract class ServiceValidatorImpl<T extends ServiceCoreConfig> implements ServiceValidator<T> {

    /**
     * The {@link ObjectMapper} used for deserializing JSON configuration into instances of {@code T} and that resolves
     * secrets in the deserialized objects.
     */
    private final ObjectMapper secretResolvingObjectMapper;

    /**
     * Shared config register
     */
    private final SharedConfigRegister sharedConfigRegister;

    /**
     * Registers containing all the registered services.
     */
    private final List<ServiceRegister<?>> serviceRegisters;

    /**
     * @param secretResolvingObjectMapper the {@link ObjectMapper} used for deserializing JSON configuration into
     *                                    instances of
     *                                    {@code T} and that resolves secrets in the deserialized objects
     * @param sharedConfigRegister        the register of shared configs
     * @param serviceRegisters            the registers of registered services
     */
    public ServiceValidatorImpl(
            final ObjectMapper secretResolvingObjectMapper,
            final SharedConfigRegister sharedConfigRegister,
            final List<ServiceRegister<?>> serviceRegisters) {

        this.secretResolvingObjectMapper = secretResolvingObjectMapper;
        this.sharedConfigRegister = sharedConfigRegister;
        this.serviceRegisters = serviceRegisters;
    }

    /**
     * Validates the provided service configuration against the provided service schema and deserializes the same.
     *
     * @param serviceName         the name of the registered service
     * @param serviceConfig       the service configuration (JSON content),
     * @param serviceSchemaStr    the JSON schema for the service (JSON content)
     * @param clazz               a {@link Class} reference to {@code T}
     * @return the deserialized value of {@code T} that represents the same JSON content as the provided service
     * configuration
     * @throws InvalidConfigurationException if the provided service configuration does not comply with the provided
     *                                       service schema
     */
    protected final T deserializeAndValidateSchema(
            final String serviceName,
            final String serviceConfig,
            final String serviceSchemaStr,
            final Class<T> clazz)
            throws InvalidConfigurationException {

        // The service name is injected during deserialization so that fields marked for injection
        // receive it.
        final InjectableValues inject = new InjectableValues.Std().addValue("serviceName", serviceName);

        // The values are given to a reader of this call only, so the shared mapper is not changed
        // and concurrent calls cannot inject each other's service name.
        try {
            final T obj = secretResolvingObjectMapper.readerFor(clazz).with(inject).readValue(serviceConfig);
            // The schema check runs on the re-serialized object, not the raw input, so it sees
            // resolved secrets and any defaults the model class fills in.
            SchemaValidator.validate(secretResolvingObjectMapper.writeValueAsString(obj), serviceSchemaStr);
            return obj;
        }
        catch (JsonProcessingException | SchemaValidationException ex) {
            // The cause is not kept; only its message goes into the thrown exception.
            throw new InvalidConfigurationException(
                    "Schema validation failed for service '" + serviceName + "'. " + ex.getMessage());
        }
    }

    /**
     * Validates that the provided service name has not already been used as a name for a registered service or a
     * registered shared config, ensuring that it is not present in any of the registers.
     *
     * @param serviceName the name of the service
     * @throws InvalidConfigurationException if the provided service name has already been used as a name for a
     *                                       registered service or shared config
     */
    protected final void validateUniqueServiceName(final String serviceName) throws InvalidConfigurationException {
        // Names must be unique across every register, so a polling service and a sink cannot share
        // a name.
        for (final ServiceRegister<?> serviceRegister : serviceRegisters) {
            if (nonNull(serviceRegister.getFrameworkService(serviceName))) {
                throw new InvalidConfigurationException("'" + serviceName +
                                                        "' is already used as name for a registered service. Names must be unique.");
            }
        }

        // Shared configs are checked as well, because services and shared configs share one name
        // space.
        if (nonNull(sharedConfigRegister.getFrameworkService(serviceName))) {
            throw new InvalidConfigurationException(
                    "'" + serviceName +
                    "' is already used as name for a registered sharedConfig. Names must be unique.");
        }
    }
}
