package com.pridelia.gateway.services;

import static java.util.Objects.nonNull;

import com.pridelia.gateway.config.ServiceCoreConfig;
import com.pridelia.gateway.framework.exceptions.InvalidConfigurationException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread safety rests on the fields being final and set once; the handler, register and mapper it
 * delegates to must themselves tolerate concurrent calls.
 */
@ThreadSafe
public class ServiceRequestHandlerImpl<T extends ServiceCoreConfig> implements ServiceRequestHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceRequestHandlerImpl.class);

    private final FrameworkServiceRegister<T> frameworkServiceRegister;

    private final FrameworkServiceHandler<T> frameworkServiceHandler;

    private final ObjectMapper objectMapper;

    protected ServiceRequestHandlerImpl(
        FrameworkServiceRegister<T> frameworkServiceRegister,
        FrameworkServiceHandler<T> frameworkServiceHandler,
        ObjectMapper objectMapper) {
        this.frameworkServiceRegister = frameworkServiceRegister;
        this.frameworkServiceHandler = frameworkServiceHandler;
        this.objectMapper = objectMapper;
    }

    @Override
    public final FrameworkService addService(
        String serviceName,
        String description,
        String configuration) throws GatewayServiceException, InvalidConfigurationException {

        // Validation runs before the add, so an invalid or duplicate configuration throws and
        // nothing reaches the handler.
        T serviceConfig = frameworkServiceHandler.validateForAddAndGet(serviceName, configuration);
        return frameworkServiceHandler.add(serviceName, description, serviceConfig);
    }

    @Override
    public final CompletableFuture<FrameworkService> updateService(
        String serviceName,
        String description,
        String newConfiguration) throws GatewayServiceException, InvalidConfigurationException {

        FrameworkService oldFrameworkService = frameworkServiceRegister.getFrameworkService(serviceName);
        LOG.debug("Updating {} service", oldFrameworkService);

        String oldDescription = oldFrameworkService.getDescription();
        String oldConfiguration = oldFrameworkService.getRawCoreConfiguration();

        // The update goes ahead only when a non-null configuration differs as parsed JSON or a
        // non-null description differs; otherwise the existing service comes back unchanged as an
        // already-completed future.
        if (nonNull(newConfiguration) && !isEqual(oldConfiguration, newConfiguration)
            || nonNull(description) && !oldDescription.equals(description)) {

            // If the description is being updated, use the new one, otherwise, use the old one.
            String finalDescription = nonNull(description)
                ? description
                : oldDescription;

            // If no new configuration is provided, use the old configuration, otherwise, merge the new configuration
            // with the old configuration before using the results
            String finalConfig = nonNull(newConfiguration)
                ? getCompleteConfiguration(newConfiguration, oldConfiguration, serviceName)
                : oldConfiguration;

            // The configuration passed on is the merged result, so fields left out of the request
            // keep their old values.
            return frameworkServiceHandler.update(serviceName, finalDescription, finalConfig);
        }

        return CompletableFuture.completedFuture(oldFrameworkService);
    }

    @Override
    public final CompletableFuture<?> removeService(String serviceName) throws GatewayServiceException {
        return frameworkServiceHandler.remove(serviceName);
    }

    /**
     * Comparing parsed trees ignores formatting, so "{\"a\":1}" and "{ \"a\" : 1 }" count as equal
     * and trigger no update.
     */
    private boolean isEqual(String jsonString1, String jsonString2) {
        try {
            return objectMapper.readTree(jsonString1).equals(objectMapper.readTree(jsonString2));
        } catch (JsonProcessingException ex) {
            throw new GatewayServiceException("Failed to read json configuration.", ex);
        }
    }

    /**
     * Merges {@code sourceConfiguration} with {@code targetConfiguration} to create a complete configuration which can
     * then be used to modify a service.
     * <p>
     * This is done because not every field of a service's configuration needs to be provided for a request when the
     * service is being modified. Configuration fields in {@code targetConfiguration} are replaced by corresponding
     * matching fields from {@code sourceConfiguration}. Any field missing in {@code sourceConfiguration} which exists
     * in {@code targetConfiguration} is kept, and fields set to null in {@code sourceConfiguration} are removed.
     *
     * @param sourceConfiguration the configuration provided in the service request body
     * @param targetConfiguration the configuration of the existing registered service
     * @param serviceName         the name of the service being modified
     * @return the complete configuration which is a combination of {@code sourceConfiguration} and
     * {@code targetConfiguration}
     */
    private String getCompleteConfiguration(String sourceConfiguration, String targetConfiguration,
        String serviceName) {
        try {
            // Both documents must be JSON objects; a top-level array or scalar fails this cast
            // with ClassCastException, not GatewayServiceException.
            ObjectNode nodeA = (ObjectNode) objectMapper.readTree(sourceConfiguration);
            ObjectNode nodeB = (ObjectNode) objectMapper.readTree(targetConfiguration);

            // The merge changes the old configuration's tree in place and returns it, so the
            // stored raw string is untouched only because it was re-parsed here.
            ObjectNode mergedNode = mergeRecursive(nodeA, nodeB);

            return objectMapper.writeValueAsString(mergedNode);
        } catch (JsonProcessingException ex) {
            throw new GatewayServiceException(
                "Failed to merge the provided service configuration to update, with the existing configuration for service "
                + serviceName, ex);
        }
    }

    /**
     * Example: source {"a":{"x":1},"b":null,"c":2} with target {"a":{"y":0},"b":5} gives
     * {"a":{"y":0,"x":1},"c":2}.
     */
    private static ObjectNode mergeRecursive(ObjectNode sourceNode, ObjectNode targetNode) {

        sourceNode.fields().forEachRemaining(sourceField -> {
            String sourceFieldName = sourceField.getKey();
            JsonNode sourceFieldValueNode = sourceField.getValue();

            // Recursion happens only when both sides hold an object under the name; if either side
            // is not an object, the source value replaces the target value outright.
            if (targetNode.has(sourceFieldName) && sourceFieldValueNode.isObject() && targetNode.get(
                sourceFieldName).isObject()) {
                mergeRecursive((ObjectNode) sourceFieldValueNode, (ObjectNode) targetNode.get(sourceFieldName));
            }
            else {
                // An explicit JSON null deletes the key; a missing key leaves it alone. That is
                // how a request clears a field.
                if (sourceFieldValueNode.isNull()) {
                    targetNode.remove(sourceFieldName);
                }
                else {
                    targetNode.set(sourceFieldName, sourceFieldValueNode);
                }
            }
        });

        return targetNode;
    }
}
