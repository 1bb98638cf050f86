package com.pridelia.gateway.adapter.kafka.model;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common validation class for Gateway services {@link SinkServiceConfiguration},
 * {@link SourceServiceConfiguration}.
 *
 * @param <T> Class extending {@link ServiceConfiguration}
 */
public abstract class ServiceConfigurationValidator<T extends ServiceConfiguration> {


    private final ObjectMapper objectMapper;

    private final Class<T> clazz;

    public ServiceConfigurationValidator(final ObjectMapper objectMapper, final Class<T> clazz) {
        this.objectMapper = objectMapper;
        this.clazz = clazz;
    }

    /**
     * Parse service configuration from generic configuration object {@code Map<String, Object>}
     * and validate the parsed configuration
     *
     * @param serviceDefinition {@link ServiceDefinition} object.
     * @return instance of service configuration class extending {@link ServiceConfiguration}
     * @throws InvalidConfigurationException If configuration is invalid
     */
    public T parseAndValidate(final ServiceDefinition serviceDefinition) throws InvalidConfigurationException {
        // Service parameters are converted first so their values take precedence when shared
        // config is melded in afterwards.
        final T serviceConfiguration = objectMapper.convertValue(serviceDefinition.getParameters(), clazz);

        // Shared config is optional; without it the service parameters alone must be complete.
        final SharedConfig sharedConfig = serviceDefinition.getSharedConfig();
        if (sharedConfig != null) {
            serviceConfiguration.meld(objectMapper.convertValue(
                sharedConfig.getParameters(),
                KafkaClusterConfiguration.class
            ));
        }

        // Validation runs after melding, so a required value may come from either source.
        final Map<String, String> errors = validate(serviceConfiguration);
        if (!errors.isEmpty()) {
            throw new InvalidConfigurationException(
                serviceDefinition.getServiceName(),
                errors
            );
        }
        return serviceConfiguration;
    }

    /**
     * Validates the passed in instance of service configuration class extending
     * {@link ServiceConfiguration}. Checks that
     * <ul>
     * <li>at least one bootstrap server is specified</li>
     * <li>SSL details, if present, have a truststore location</li>
     * <li>SASL details, if present, have the values required by their mechanism</li>
     * </ul>
     *
     * @param serviceConfiguration instance of service configuration class extending {@link ServiceConfiguration}
     * @return {@code Map<String, String>} of property names to error messages; empty if the configuration is valid.
     */
    public Map<String, String> validate(final T serviceConfiguration) throws InvalidConfigurationException {

        // Collects every problem instead of failing on the first, keyed by property name; a later
        // putAll with the same key overwrites an earlier message.
        final Map<String, String> errors = new HashMap<>();

        final List<String> bootstrapServers = serviceConfiguration.getBootstrapServers();
        if (bootstrapServers == null || bootstrapServers.isEmpty()) {
            errors.put(
                KafkaClusterConfiguration.BOOTSTRAP_SERVER_PROPERTY,
                "At least one bootstrap server should be specified in configuration"
            );
        }

        errors.putAll(validateSslDetails(serviceConfiguration.getSslDetails()));
        errors.putAll(validateSaslDetails(serviceConfiguration.getSaslDetails()));

        return errors;
    }

    /**
     * SSL is optional; null details produce no errors.
     */
    private Map<String, String> validateSslDetails(final SslDetails sslDetails) {
        if (sslDetails == null) {
            return Collections.emptyMap();
        }

        final Map<String, String> errors = new HashMap<>();

        final String trustStoreLocation = sslDetails.getTruststoreLocation();

        // Blank includes whitespace-only, unlike the SASL user name check, which accepts
        // whitespace.
        if (Util.isBlank(trustStoreLocation)) {
            errors.put(
                "trustStoreLocation",
                "Value of 'trustStoreLocation' is null or empty. " +
                    "This is required for SSL connection with Kafka broker"
            );
        }

        return errors;
    }

    private Map<String, String> validateSaslDetails(final SaslDetails saslDetails) {
        if (saslDetails == null) {
            return Collections.emptyMap();
        }

        final Map<String, String> errors = new HashMap<>();

        final SaslMechanism saslMechanism = saslDetails.getSaslMechanism();
        // A null mechanism triggers none of the checks, so details without a mechanism pass here.
        if (SaslMechanism.GSSAPI.equals(saslMechanism) && saslDetails.getKerberosServiceName() == null) {
            errors.put(
                SaslDetails.KERBEROS_SERVICE_NAME_PROPERTY,
                "Value of kerberosServiceName is null. " +
                    "This is required for GSSAPI SASL Mechanism"
            );
        }

        // All username and password based mechanisms share the same required-field rules.
        if (SaslMechanism.PLAIN.equals(saslMechanism) ||
            SaslMechanism.SCRAM_SHA_256.equals(saslMechanism) ||
            SaslMechanism.SCRAM_SHA_512.equals(saslMechanism)
        ) {
            final String userName = saslDetails.getUserName();
            if (userName == null || userName.isEmpty()) {
                errors.put(
                    SaslDetails.USERNAME_PROPERTY,
                    "Value of userName is null or empty. " +
                        "This is required for '" + saslMechanism.getValue() + "' SASL Mechanism"
                );
            }

            // Only null is rejected; an empty password is accepted, unlike an empty user name.
            if (saslDetails.getPassword() == null) {
                errors.put(
                    SaslDetails.PASSWORD_PROPERTY,
                    "Value of password is null. This is required" +
                        " for '" + saslMechanism.getValue() + "' SASL Mechanism"
                );

            }
        }

        return errors;
    }
}
