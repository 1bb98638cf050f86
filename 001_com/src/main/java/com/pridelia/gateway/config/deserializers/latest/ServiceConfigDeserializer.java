/*
 * Builds the right ServiceConfiguration subtype for each entry of the services section. It reads
 * the entry as a tree, looks up its normalised serviceType in a name-to-mode map filled once at
 * construction, and maps the whole tree onto the class for that mode. After mapping, if the entry
 * has a core config, its application-config map is passed with the service name through
 * ConfigSecretsHandler, and the returned map replaces the original. The mode map is never written
 * after construction.
 */
package com.pridelia.gateway.config.deserializers.latest;

import com.pridelia.gateway.config.ConfigSecretsRegister;
import com.pridelia.gateway.config.deserializers.ConfigSecretsHandler;
import com.pridelia.gateway.config.model.latest.HybridServiceConfiguration;
import com.pridelia.gateway.config.model.latest.PollingSourceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceConfiguration;
import com.pridelia.gateway.config.model.latest.ServiceCoreConfiguration;
import com.pridelia.gateway.config.model.latest.SinkServiceConfiguration;
import com.pridelia.gateway.config.model.latest.StreamingSourceConfiguration;
import com.pridelia.gateway.framework.ServiceMode;
import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.exceptions.ApplicationConfigurationException;
import com.pridelia.gateway.util.Util;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * A deserializer used to give greater control of how services are deserialized. It handles the differences in the
 * mandatory arguments required to construct each {@link ServiceConfiguration} implementation, with different services
 * requiring different properties.
 */
@ThreadSafe
public final class ServiceConfigDeserializer extends StdDeserializer<ServiceConfiguration> {

    private static final long serialVersionUID = 4895910136073667657L;

    /**
     * Maps service-type names to their service modes. The {@link ServiceConfigDeserializer#serviceTypeNameToModeMap}
     * is not modified once constructed so no synchronization is required for it.
     */
    private final Map<String, ServiceMode> serviceTypeNameToModeMap;
    /**
     * Handed to ConfigSecretsHandler together with the service name each time an entry that has a
     * core config is deserialized.
     */
    private final ConfigSecretsRegister configSecretsRegister;

    /**
     * Creates a {@link ServiceConfigDeserializer} to be used for deserializing the services section of the
     * configuration.
     *
     * @param serviceTypes The list of {@link ServiceType} implementations available in the system.
     * @param configSecretsRegister whereby information about secrets is stored
     */
    public ServiceConfigDeserializer(final List<ServiceType> serviceTypes,
                                     final ConfigSecretsRegister configSecretsRegister) {
        super(ServiceConfiguration.class);
        // Sized from the list; if two service types report the same name, the later put in the
        // loop below replaces the earlier mode.
        this.serviceTypeNameToModeMap = new HashMap<>(serviceTypes.size());
        this.configSecretsRegister = configSecretsRegister;

        serviceTypes.forEach(serviceType -> this.serviceTypeNameToModeMap.put(serviceType.getName(),
            serviceType.getMode()));
    }

    /**
     * Reads the whole object into a tree first, so serviceType can be inspected wherever it sits
     * among the fields, then deserializes that same tree again as the concrete class.
     */
    @Override
    public ServiceConfiguration deserialize(final JsonParser jsonParser,
                                            final DeserializationContext deserializationContext)
        throws IOException {

        JsonNode jsonNode = jsonParser.getCodec().readTree(jsonParser);
        // The cast assumes the parser's codec is an ObjectMapper; any other codec fails here with
        // a ClassCastException.
        final ObjectMapper mapper = (ObjectMapper) jsonParser.getCodec();

        JsonNode typeNode = jsonNode.get("serviceType");
        if (typeNode == null) {
            throw new ApplicationConfigurationException("Could not find required property ['serviceType']");
        }
        // textValue gives null for a non-text node such as a number, so that null is what gets
        // handed to the normaliser.
        String typeValue = typeNode.textValue();
        String normalizedTypeValue;
        try {
            normalizedTypeValue = Util.validateAndNormalise("serviceType", typeValue);
        }
        catch (NullPointerException | IllegalArgumentException ex) {
            // Either exception from the normaliser is rewrapped so that a bad serviceType surfaces
            // as a configuration error naming the field.
            throw new ApplicationConfigurationException("Invalid value for required field: " +
                "'serviceType' in services.", ex);
        }

        // The lookup key is the normalised value, so a registered type is found only when its
        // getName() equals that normalised form.
        final ServiceMode serviceMode = serviceTypeNameToModeMap.get(normalizedTypeValue);
        if (serviceMode == null) {
            // The map's toString lists each known name with its mode, so the message shows every
            // valid choice next to the one that failed.
            throw new ApplicationConfigurationException("Unknown service type:[" + normalizedTypeValue + "] defined " +
                "in configuration. " +
                "Available service types are [" + serviceTypeNameToModeMap + "]");
        }

        final ServiceConfiguration serviceConfiguration;
        // The mode alone picks the target class: for example, a type registered with mode SINK is
        // mapped with treeToValue as SinkServiceConfiguration, and every field of the tree,
        // serviceType included, goes to that class.
        switch(serviceMode) {
            case POLLING_SOURCE:
                serviceConfiguration = mapper.treeToValue(jsonNode, PollingSourceConfiguration.class);
                break;
            case STREAMING_SOURCE:
                serviceConfiguration = mapper.treeToValue(jsonNode, StreamingSourceConfiguration.class);
                break;
            case SINK:
                serviceConfiguration = mapper.treeToValue(jsonNode, SinkServiceConfiguration.class);
                break;
            case HYBRID:
                serviceConfiguration = mapper.treeToValue(jsonNode, HybridServiceConfiguration.class);
                break;
            default:
                // Reached only for a ServiceMode constant not listed above, since a null mode was
                // already rejected.
                throw new ApplicationConfigurationException("Unexpected service mode: " +
                    "[" + serviceMode + "] found in application");
        }

        final ServiceCoreConfiguration serviceConfig = serviceConfiguration.getConfig();
        // Without a core config there is no application-config map to process, so the
        // configuration is returned exactly as mapped.
        if (serviceConfig == null) {
            return serviceConfiguration;
        }

        final Map<String, Object> applicationConfig = serviceConfig.getApplicationConfig();
        // The map returned by the handler, which is given this service's name, is stored back in
        // place of the one read from the configuration.
        final Map<String, Object> updatedServiceConfig = ConfigSecretsHandler.handle(applicationConfig,
            configSecretsRegister, serviceConfiguration.getName());
        serviceConfig.setApplicationConfig(updatedServiceConfig);

        return serviceConfiguration;
    }
}
