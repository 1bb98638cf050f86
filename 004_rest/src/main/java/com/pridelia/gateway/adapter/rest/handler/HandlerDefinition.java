package com.pridelia.gateway.adapter.rest.handler;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.pridelia.gateway.framework.SourceHandler;

import net.jcip.annotations.Immutable;

/**
 * The REST API specific handler definition
 *
 */
@Immutable
public final class HandlerDefinition {

    private final ServiceDefinition serviceDefinition;
    private final String topicPath;
    private final SourceHandler.SourceServiceProperties serviceProperties;
    /**
     * The value is passed on from configuration unchanged and may be null when no retry interval
     * was configured.
     */
    private final Integer retryIntervalInMinutes;

    /**
     * @param serviceDefinition the service definition
     * @param topicPath The topic path
     * @param serviceProperties The service properties
     * @param retryIntervalInMinutes The minutes to wait before reactivating the service
     */
    public HandlerDefinition(ServiceDefinition serviceDefinition,
                             String topicPath,
                             SourceHandler.SourceServiceProperties serviceProperties,
                             Integer retryIntervalInMinutes) {
        // Values are stored as given without null checks, so any validation has to happen where
        // the definition is built.
        this.serviceDefinition = serviceDefinition;
        this.topicPath = topicPath;
        this.serviceProperties = serviceProperties;
        this.retryIntervalInMinutes = retryIntervalInMinutes;
    }

    public ServiceDefinition getServiceDefinition() {
        return serviceDefinition;
    }

    public String getTopicPath() {
        return topicPath;
    }

    public SourceHandler.SourceServiceProperties getServiceProperties() {
        return serviceProperties;
    }

    public Integer getRetryIntervalInMinutes() {
        return retryIntervalInMinutes;
    }

}
