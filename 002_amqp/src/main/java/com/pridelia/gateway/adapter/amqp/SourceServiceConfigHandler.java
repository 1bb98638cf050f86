/*
 * Turns a ServiceDefinition's raw parameter map into a typed source-service config, validates it,
 * and bundles it with a connection identifier and a Diffusion topic generator.
 * parseAndValidateConfig drives the steps: bind parameters by service type, then take the AMQP
 * connection from a shared config or from the service's own parameters. After that it collects
 * validation errors and finally picks a static or dynamic topic generator. The handler holds only
 * the ObjectMapper and static tables, so one instance can parse any number of definitions.
 */
package com.pridelia.gateway.adapter.amqp;

import com.pridelia.gateway.adapter.amqp.config.AmqpServerSharedConfig;
import com.pridelia.gateway.adapter.amqp.config.AmqpServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.BaseSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.QueuePollerServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.QueueSourceServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.TopicPollerServiceConfig;
import com.pridelia.gateway.adapter.amqp.config.TopicSourceServiceConfig;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.SharedConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

/**
 * {@link SourceServiceConfigHandler} is responsible for parsing and validating the service configuration.
 *
 */
@Immutable
public final class SourceServiceConfigHandler {

    /**
     * Appended to the service name when no shared config is named, e.g. service "orders" gets the
     * connection identifier "ordersConnection".
     */
    private static final String CONNECTION_IDENTIFIER_SUFFIX = "Connection";
    /**
     * Placeholder names are checked against this whole pattern with String.matches. The + requires
     * at least one character, and digits, dots and spaces are rejected.
     */
    private static final String VALID_JMS_PROPERTY_KEY_REGEX = "[a-zA-Z-_]+";
    /**
     * Finds each ${...} placeholder. The lazy .+? stops at the first closing brace, so
     * "a/${x}/${y}" yields "x" and then "y" rather than one group "x}/${y".
     */
    private static final Pattern JMS_PROPERTY_KEY_CHECKER_PATTERN = Pattern.compile("\\$\\{(.+?)\\}");

    private final ObjectMapper objectMapper;

    /**
     * Picks the concrete config class from the service type name, so each type's parameters are
     * bound to that class's fields.
     */
    private static final Map<String, Class<? extends BaseSourceServiceConfig>> SERVICE_TYPE_TO_CONFIG_CLASS_MAP =
        Map.of(
            "QUEUE_LISTENER", QueueSourceServiceConfig.class,
            "TOPIC_LISTENER", TopicSourceServiceConfig.class,
            "QUEUE_POLLER", QueuePollerServiceConfig.class,
            "TOPIC_POLLER", TopicPollerServiceConfig.class);

    SourceServiceConfigHandler(final ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Throws InvalidConfigurationException in two cases: when a shared config and an inline AMQP
     * connection are both present, or when validation finds any error. Steps run in order: bind,
     * resolve connection, validate, build generator.
     */
    InternalServiceConfig parseAndValidateConfig(final ServiceDefinition serviceDefinition)
        throws InvalidConfigurationException {
        final String serviceType = serviceDefinition.getServiceType().getName();

        final Map<String, Object> parameters = serviceDefinition.getParameters();
        final SharedConfig sharedConfig = serviceDefinition.getSharedConfig();

        final String serviceName = serviceDefinition.getServiceName();

        // Jackson's convertValue reports binding failures as IllegalArgumentException, which this
        // method does not catch, so they propagate unchanged.
        final BaseSourceServiceConfig serviceConfig =
            objectMapper.convertValue(parameters, SERVICE_TYPE_TO_CONFIG_CLASS_MAP.get(serviceType));

        final String connectionIdentifier;

        if (sharedConfig != null) {
            // All configurations are referencing the same shared config and so the identifier can be from the key
            final String sharedConfigName = sharedConfig.getName();

            // An inline connection combined with a shared config is rejected before the shared one
            // is applied, so neither silently overrides the other.
            if (serviceConfig.getAmqpServerConnection() != null) {
                throw new InvalidConfigurationException(
                    "Configuration for service '" + serviceName +
                        "' contains reference to the shared config '" + sharedConfigName +
                        "' but also contains AMQP connection configuration by itself. " +
                        "Only one should be defined.");
            }

            final AmqpServerSharedConfig amqpServerSharedConfig =
                objectMapper.convertValue(sharedConfig.getParameters(), AmqpServerSharedConfig.class);

            // Mutates serviceConfig so validation below sees the shared connection. If the shared
            // config has no connection, it stays null and validation reports it.
            serviceConfig.setAmqpServerConnection(amqpServerSharedConfig.getAmqpServerConnection());

            // Every service that names the same shared config gets this same identifier.
            connectionIdentifier = sharedConfigName;
        } else {
            // Each service uses a unique AMQP config and so the identifier can be from the service name
            connectionIdentifier = serviceName + CONNECTION_IDENTIFIER_SUFFIX;
        }

        // Errors are gathered into one map so a single exception reports every problem at once.
        final Map<String, String> errors = validateAmqpServiceConfig(serviceConfig, serviceName);

        if (!errors.isEmpty()) {
            throw new InvalidConfigurationException(serviceName, errors);
        }

        return new InternalServiceConfig(
            connectionIdentifier,
            serviceConfig,
            getDiffusionTopicGenerator(serviceConfig.getDiffusionTopicTemplate(), serviceConfig.getSourceName())
        );
    }

    private Map<String, String> validateAmqpServiceConfig(final BaseSourceServiceConfig serviceConfig,
                                                          final String serviceName) {
        // Keyed by the name of the offending config field.
        final Map<String, String> errors = new HashMap<>();

        if (serviceConfig.getAmqpServerConnection() == null) {
            errors.put("amqpServerConnection",
                "'amqpServerConnection' is null for service '" + serviceName + "'. " +
                    "It should be defined either in the sharedConfig or in the service configuration");
        }

        final String diffusionTopicTemplate = serviceConfig.getDiffusionTopicTemplate();
        // A null template is allowed, because the generator then falls back to the source name.
        if (diffusionTopicTemplate != null) {
            errors.putAll(validateDiffusionTopicTemplate(diffusionTopicTemplate));
        }

        return errors;
    }

    /**
     * Returns at most one error and stops at the first placeholder whose name fails. For example,
     * "prices/${ticker}/${id.1}" passes "ticker" and fails at "id.1". A template with no
     * placeholders gives an empty map.
     */
    Map<String, String> validateDiffusionTopicTemplate(final String diffusionTopicTemplate) {
        final Matcher matcher = JMS_PROPERTY_KEY_CHECKER_PATTERN.matcher(diffusionTopicTemplate);
        while (matcher.find()) {
            if (!matcher.group(1).matches(VALID_JMS_PROPERTY_KEY_REGEX)) {
                return Collections.singletonMap("diffusionTopicTemplate",
                    "Contains invalid message property name in '" + diffusionTopicTemplate
                        + "'. Property names should only contain letters, hyphens(-) or underscores(_).");
            }
        }
        return Collections.emptyMap();
    }

    /**
     * A null template gives a static generator on the source name. A template that the generator's
     * own pattern finds no placeholder in also stays static, while any match makes it dynamic.
     */
    private DiffusionTopicGenerator getDiffusionTopicGenerator(final String diffusionTopicTemplate,
                                                               final String sourceName) {
        if (diffusionTopicTemplate == null) { // Fallback to the default value
            return new DiffusionTopicGenerator.StaticDiffusionTopicGenerator(sourceName);
        }

        final Matcher matcher = DiffusionTopicGenerator.JMS_PROPERTY_KEY_PATTERN.matcher(diffusionTopicTemplate);
        if (matcher.find()) {
            return new DiffusionTopicGenerator.DynamicDiffusionTopicGenerator(diffusionTopicTemplate);
        } else {
            return new DiffusionTopicGenerator.StaticDiffusionTopicGenerator(diffusionTopicTemplate);
        }
    }

    /**
     * Holds the result handed back to the caller: connection identifier, typed config and topic
     * generator. Its private constructor means only the enclosing handler creates instances.
     */
    @Immutable
    static final class InternalServiceConfig {

        private final String connectionIdentifier;
        private final AmqpServiceConfig amqpServiceConfig;
        private final DiffusionTopicGenerator diffusionTopicGenerator;

        private InternalServiceConfig(final String connectionIdentifier,
                                      final AmqpServiceConfig amqpServiceConfig,
                                      final DiffusionTopicGenerator diffusionTopicGenerator) {
            this.connectionIdentifier = connectionIdentifier;
            this.amqpServiceConfig = amqpServiceConfig;
            this.diffusionTopicGenerator = diffusionTopicGenerator;
        }

        String getConnectionIdentifier() {
            return connectionIdentifier;
        }

        AmqpServiceConfig getAmqpServiceConfig() {
            return amqpServiceConfig;
        }

        DiffusionTopicGenerator getDiffusionTopicGenerator() {
            return diffusionTopicGenerator;
        }
    }
}
