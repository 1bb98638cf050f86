package com.pridelia.gateway.config;

import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.SharedConfiguration;
import com.pridelia.gateway.framework.SharedConfigType;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.util.schema.SchemaValidationException;
import com.pridelia.gateway.util.schema.SchemaValidator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

/**
 * Checks an application configuration as a whole: against the framework's schema, its global
 * application section against the application's global schema, and the rules across sections
 * (unique names, known sharedConfig types, existing sharedConfigs referred to by services). Every
 * error found is reported in one {@link ApplicationConfigurationException}.
 */
@Immutable
public final class ApplicationConfigValidator {

    /**
     * Validates the configuration.
     *
     * @param configuration the configuration, with its secrets resolved
     * @param frameworkSchema the framework's schema of the whole configuration
     * @param sharedConfigTypes the sharedConfig types of the application
     * @param globalSchema the application's schema of the global application section
     * @param objectMapper a plain mapper used to serialize the configuration
     * @throws ApplicationConfigurationException listing the errors, if there are any
     */
    public void validate(ApplicationConfiguration configuration,
                         String frameworkSchema,
                         List<SharedConfigType> sharedConfigTypes,
                         String globalSchema,
                         ObjectMapper objectMapper) throws ApplicationConfigurationException {

        // Errors are collected instead of thrown one by one, so a single exception lists every
        // problem found.
        final List<String> errors = new ArrayList<>();

        try {
            // The configuration is serialized with the given plain mapper and checked as text. A
            // serialization failure is recorded as one more error.
            SchemaValidator.validate(objectMapper.writeValueAsString(configuration), frameworkSchema);
        }
        catch (SchemaValidationException ex) {
            errors.add("configuration: " + ex.getMessage());
        }
        catch (JsonProcessingException ex) {
            errors.add("configuration cannot be serialized: " + ex.getOriginalMessage());
        }

        // The global schema check is skipped without a global section. A null application part
        // inside it is still serialized, as the text "null".
        if (configuration.getGlobalConfig() != null) {
            try {
                SchemaValidator.validate(
                    objectMapper.writeValueAsString(configuration.getGlobalConfig().getGlobalApplicationConfig()),
                    globalSchema);
            }
            catch (SchemaValidationException ex) {
                errors.add("global application configuration: " + ex.getMessage());
            }
            catch (JsonProcessingException ex) {
                errors.add("global application configuration cannot be serialized: " + ex.getOriginalMessage());
            }
        }

        // One set serves both sharedConfigs and services, so a service may not reuse a
        // sharedConfig's name.
        final Set<String> names = new HashSet<>();
        final Set<String> sharedConfigNames = new HashSet<>();
        final Set<String> sharedConfigTypeNames = sharedConfigTypes.stream()
            .map(SharedConfigType::getName)
            .collect(Collectors.toSet());

        for (SharedConfiguration sharedConfig : configuration.getSharedConfigs()) {
            // Each extra occurrence is reported. For example, three entries named "a" give two
            // errors.
            if (!names.add(sharedConfig.getName())) {
                errors.add("sharedConfig name '" + sharedConfig.getName() + "' is not unique");
            }
            // Recorded even when duplicated or of unknown type, so services referring to it get no
            // second error.
            sharedConfigNames.add(sharedConfig.getName());
            if (!sharedConfigTypeNames.contains(sharedConfig.getServiceTypeName())) {
                errors.add("sharedConfig '" + sharedConfig.getName() + "' has unknown type '"
                    + sharedConfig.getServiceTypeName() + "', known types are " + sharedConfigTypeNames);
            }
        }

        // Services are checked after all sharedConfigs, so a reference resolves whatever the order
        // in the file.
        for (ServiceConfiguration service : configuration.getServices()) {
            if (!names.add(service.getName())) {
                errors.add("service name '" + service.getName() + "' is not unique");
            }
            // A service without config, or without a sharedConfigName, refers to nothing and is
            // not checked.
            final String sharedConfigName = service.getConfig() == null ? null : service.getConfig().getSharedConfigName();
            if (sharedConfigName != null && !sharedConfigNames.contains(sharedConfigName)) {
                errors.add("service '" + service.getName() + "' refers to unknown sharedConfig '"
                    + sharedConfigName + "'");
            }
        }

        if (!errors.isEmpty()) {
            throw new ApplicationConfigurationException("Invalid configuration: " + errors);
        }
    }
}
