/*
 * Turns a service definition into a HandlerDefinition by reading the service's own config and, if
 * it references one, the shared config. Each of topic path, topic type and retry interval is taken
 * from the service first and from the shared config second. The chosen values are validated
 * together, and every error is collected before one exception is thrown. A topic type, when
 * present, becomes source service properties.
 */
package com.pridelia.gateway.adapter.rest.handler.impl;

import com.pridelia.gateway.adapter.rest.application.impl.ApplicationConfig;
import com.pridelia.gateway.adapter.rest.application.impl.ApplicationConfigReader;
import com.pridelia.gateway.adapter.rest.handler.HandlerDefinition;
import com.pridelia.gateway.adapter.rest.handler.ServiceToHandlerDefinitionMapper;
import com.pridelia.gateway.framework.DiffusionGatewayFramework;
import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.SourceHandler;
import com.pridelia.gateway.framework.TopicType;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Maps a service to its {@link HandlerDefinition}: the topic and retry interval of the service,
 * with what it leaves unset filled from the shared configuration it refers to.
 */
@Immutable
public final class ServiceToHandlerDefinitionMapperImpl implements ServiceToHandlerDefinitionMapper {

    private final ObjectMapper objectMapper;

    /**
     * Constructor.
     *
     * @param objectMapper the object mapper that reads the configuration
     */
    public ServiceToHandlerDefinitionMapperImpl(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public HandlerDefinition apply(ServiceDefinition serviceDefinition) throws InvalidConfigurationException {
        // The shared read gives null when the service references no shared config; both reads
        // throw InvalidConfigurationException on parameters that do not map.
        final ApplicationConfig serviceConfig = ApplicationConfigReader.readService(objectMapper, serviceDefinition);
        final ApplicationConfig sharedConfig = ApplicationConfigReader.readShared(objectMapper, serviceDefinition);

        final String topicPath = topicValue(serviceConfig, sharedConfig, TopicConfig::getPath);
        final TopicType topicType = topicValue(serviceConfig, sharedConfig, TopicConfig::getTopicType);
        // Example: service unset and shared 5 gives 5; service 2 and shared 5 gives 2; service
        // unset with no shared config gives null, so a 429 pause gets no scheduled resume.
        final Integer retryIntervalInMinutes = serviceConfig.getRetryIntervalInMinutes() != null || sharedConfig == null ?
            serviceConfig.getRetryIntervalInMinutes() :
            sharedConfig.getRetryIntervalInMinutes();

        // Insertion order lists topic.path before retryIntervalInMinutes in the exception.
        final Map<String, String> errors = new LinkedHashMap<>();
        if (Util.isBlank(topicPath)) {
            errors.put("topic.path", "required");
        }
        // Zero and negative intervals are refused; null skips this check.
        if (retryIntervalInMinutes != null && retryIntervalInMinutes < 1) {
            errors.put("retryIntervalInMinutes", "must be at least 1");
        }
        if (!errors.isEmpty()) {
            throw new InvalidConfigurationException(serviceDefinition.getServiceName(), errors);
        }

        // Without a topic type the framework defaults apply (a JSON topic).
        final SourceHandler.SourceServiceProperties serviceProperties = topicType == null ?
            null :
            DiffusionGatewayFramework.newSourceServicePropertiesBuilder().topicType(topicType).build();

        return new HandlerDefinition(serviceDefinition, topicPath, serviceProperties, retryIntervalInMinutes);
    }

    /**
     * The service's value, else the shared configuration's.
     */
    private static <V> V topicValue(
        ApplicationConfig serviceConfig,
        ApplicationConfig sharedConfig,
        Function<TopicConfig, V> getter) {
        // Each field is chosen on its own, so a service can take its path from its own topic
        // config and its type from the shared one. Example: the service gives path prices and no
        // type, and the shared config gives a type; the result is prices with the shared type.
        final V serviceValue = serviceConfig.getTopicConfig() == null ? null : getter.apply(serviceConfig.getTopicConfig());
        // The service's value is returned, even when null, whenever there is no shared topic
        // config to fall back on.
        if (serviceValue != null || sharedConfig == null || sharedConfig.getTopicConfig() == null) {
            return serviceValue;
        }
        return getter.apply(sharedConfig.getTopicConfig());
    }
}
