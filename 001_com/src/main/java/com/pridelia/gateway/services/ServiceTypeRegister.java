package com.pridelia.gateway.services;

import com.pridelia.gateway.framework.ServiceType;
import com.pridelia.gateway.framework.SharedConfigType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.List;

/**
 * A map used for checking the register for a specific type.
 */
public interface ServiceTypeRegister {

    /**
     * @return all registered service types
     */
    List<Gateway.ServiceType> getAll();

    /**
     * @param serviceTypeName the name of service type
     * @return the relevant instance of {@link ServiceRequestHandler}
     */
    ServiceRequestHandler get(String serviceTypeName);

    /**
     * Registers new service type onto the gateway based on polling source type
     *
     * @param objectMapper      the {@link ObjectMapper} used by the request handler of the service type
     * @param sourceServiceType type of source service
     */
    void registerPollingSourceServiceType(
            ObjectMapper objectMapper, ServiceType sourceServiceType);

    /**
     * Registers new service type onto the gateway based on streaming source type
     *
     * @param objectMapper      the {@link ObjectMapper} used by the request handler of the service type
     * @param sourceServiceType type of source service
     */
    void registerStreamingSourceServiceType(
            ObjectMapper objectMapper, ServiceType sourceServiceType);

    /**
     * Registers new shared-config service type onto the gateway.
     *
     * @param objectMapper            the {@link ObjectMapper} used by the request handler of the shared-config type
     * @param sharedConfigServiceType type of shared-config service
     */
    void registerSharedConfigType(
            ObjectMapper objectMapper, SharedConfigType sharedConfigServiceType);

    /**
     * Registers new service type onto the gateway based on sink type.
     *
     * @param objectMapper    the {@link ObjectMapper} used by the request handler of the service type
     * @param sinkServiceType type of sink service
     */
    void registerSinkServiceType(
            ObjectMapper objectMapper, ServiceType sinkServiceType);

    /**
     * Registers new service type onto the gateway based on hybrid type.
     *
     * @param objectMapper      the {@link ObjectMapper} used by the request handler of the service type
     * @param hybridServiceType type of hybrid service
     */
    void registerHybridServiceType(
            ObjectMapper objectMapper, ServiceType hybridServiceType);
}
