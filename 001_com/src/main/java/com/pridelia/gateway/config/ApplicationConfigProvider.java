package com.pridelia.gateway.config;

import com.pridelia.gateway.config.converter.LatestConfigConverter;
import com.pridelia.gateway.config.model.latest.ApplicationConfiguration;
import com.pridelia.gateway.framework.SharedConfigType;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.util.JsonFileReader;
import com.pridelia.gateway.util.Util;
import com.pridelia.gateway.util.schema.SchemaFile;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the configuration file, converts it to the latest model (upgrading older framework and
 * application versions) and validates it. Without a file, a default configuration is used unless
 * the services are to come from the local file.
 */
@Immutable
public final class ApplicationConfigProvider {

    private static final Logger LOG = LoggerFactory.getLogger(ApplicationConfigProvider.class);

    private final ObjectMapper simpleObjectMapper;
    private final JsonFileReader jsonFileReader;
    private final ApplicationConfigValidator applicationConfigValidator;
    private final LatestConfigConverter latestConfigConverter;
    private final int configurationVersion;
    private final boolean useLocalServices;

    /**
     * @param secretResolvingObjectMapper mapper reading configuration and resolving its secrets; the
     *        converter reads the file with it
     * @param simpleObjectMapper plain mapper
     * @param jsonFileReader reader of the schema resources
     * @param applicationConfigValidator the validator
     * @param latestConfigConverter converter to the latest model
     * @param configurationVersion the application's current configuration version
     * @param useLocalServices whether the services of the local file are used
     */
    public ApplicationConfigProvider(ObjectMapper secretResolvingObjectMapper,
                                     ObjectMapper simpleObjectMapper,
                                     JsonFileReader jsonFileReader,
                                     ApplicationConfigValidator applicationConfigValidator,
                                     LatestConfigConverter latestConfigConverter,
                                     int configurationVersion,
                                     boolean useLocalServices) {
        this.simpleObjectMapper = simpleObjectMapper;
        this.jsonFileReader = jsonFileReader;
        this.applicationConfigValidator = applicationConfigValidator;
        this.latestConfigConverter = latestConfigConverter;
        this.configurationVersion = configurationVersion;
        this.useLocalServices = useLocalServices;
    }

    /**
     * Reads, converts and validates the configuration.
     *
     * @param configFile path of the configuration file, may be null
     * @param sharedConfigTypes the sharedConfig types of the application
     * @param globalSchema the application's schema of the global application section
     * @return the configuration
     * @throws ApplicationConfigurationException if it cannot be read or is invalid
     */
    public ApplicationConfiguration getAndValidate(String configFile,
                                                   List<SharedConfigType> sharedConfigTypes,
                                                   String globalSchema) throws ApplicationConfigurationException {
        // Validation also runs on the default configuration, so a missing file still has to pass
        // the framework schema.
        final ApplicationConfiguration configuration = get(configFile);
        // The schema resource is read again on every call, since nothing here caches it.
        applicationConfigValidator.validate(
            configuration,
            jsonFileReader.readFile(simpleObjectMapper, SchemaFile.APPLICATION_CONFIG_SCHEMA_FILE),
            sharedConfigTypes,
            globalSchema,
            simpleObjectMapper);
        return configuration;
    }

    private ApplicationConfiguration get(String configFile) {
        // A null or blank path is treated like a missing file, and no File is built from it.
        final File file = Util.isBlank(configFile) ? null : new File(configFile);
        // A directory at the path also counts as missing, because isFile is false for it.
        if (file == null || !file.isFile()) {
            // Local services need the file's own service list, so there is no fallback to defaults
            // here.
            if (useLocalServices) {
                throw new ApplicationConfigurationException(
                    "Local services are to be used but configuration file '" + configFile + "' does not exist");
            }
            LOG.warn("Configuration file '{}' not found, default configuration is used", configFile);
            final ApplicationConfiguration configuration = new ApplicationConfiguration();
            // The default carries the application's current configuration version, so it is
            // stamped as already up to date.
            configuration.setApplicationVersion(configurationVersion);
            return configuration;
        }
        try {
            LOG.info("Reading configuration from '{}'", file.getAbsolutePath());
            return latestConfigConverter.convertFileConfig(file);
        }
        catch (IOException | IllegalArgumentException | IllegalStateException ex) {
            // Runtime failures from the converter are wrapped together with I/O ones, so callers
            // see one exception type naming the path.
            throw new ApplicationConfigurationException(
                "Failed to read configuration file '" + configFile + "': " + ex.getMessage(), ex);
        }
    }
}
