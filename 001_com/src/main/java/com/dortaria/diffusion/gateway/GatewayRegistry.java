package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.gateway.Gateway.RequestStream;
import com.dortaria.diffusion.gateway.Gateway.Service;
import com.dortaria.diffusion.gateway.Gateway.ServiceId;
import com.dortaria.diffusion.gateway.Gateway.ServiceRequestStream;
import com.dortaria.diffusion.gateway.Gateway.ServiceType;

import java.util.List;

/**
 * The data about the registered gateway for {@link GatewayImpl}.
 *
 */
public interface GatewayRegistry {

    /**
     * Validate registering of a gateway without services.
     * @param mainRequestStream
     */
    void validateRegister(RequestStream mainRequestStream);

    /**
     * Register a gateway without services.
     * @param mainRequestStream
     */
    void register(RequestStream mainRequestStream);

    /**
     * Validate registering of a gateway with services.
     * @param mainRequestStream
     * @param serviceTypes
     */
    void validateRegister(ServiceRequestStream mainRequestStream, List<ServiceType> serviceTypes);

    /**
     * Register a gateway with services.  The service types must have been
     * validated with {@link #validateRegister(ServiceRequestStream, List)}.
     * @param mainRequestStream
     * @param serviceTypes
     * @param services
     */
    void register(ServiceRequestStream mainRequestStream, List<ServiceType> serviceTypes, List<Service> services);

    /**
     * Get the gateway main request stream.  This is the request stream sent to
     * gateway requests that require a gateway.
     * @return {@code null} for an unregistered gateway
     */
    RequestStream getRequestStream();

    /**
     * Get the list of registered service types.
     * @return an empty list for no service types
     */
    List<ServiceType> getServiceTypes();

    /**
     * Does the gateway have a given service type?
     * @param type
     * @return is the service type known?
     */
    boolean hasServiceType(String type);

    /**
     * Is the particular service known?
     * @param id
     * @return is the service known?
     */
    boolean hasService(ServiceId id);

    /**
     * Get the list of registered services.
     * @return an empty list for no registered services
     */
    List<Service> getServices();

    /**
     * Get the request stream for a service.  This is for service requests that
     * are specifically for a service.
     * @param id of the service
     * @return the service request stream, or {@code null} if there is no service with that id
     */
    RequestStream getServiceRequestStream(ServiceId id);

    /**
     * Add a service.  This is for the specific case of adding services.
     * @param service
     * @throws IllegalArgumentException if the service is malformed or already exists
     */
    void addService(Service service);

    /**
     * Replace an existing service.  The request stream {@link RequestStream#onClose()}
     * of any previous service is called, if the request stream has changed.
     * @param service
     * @throws IllegalArgumentException if the service is malformed or does not already exist
     */
    void replaceService(Service service);

    /**
     * Remove a service.  Calls the request stream {@link RequestStream#onClose()} of the service.
     * @param serviceId
     */
    void removeService(ServiceId serviceId);

    /**
     * Deregister the gateway.  Calls the request stream {@link RequestStream#onClose()}
     * of the gateway main request stream and the services.
     */
    void deregister();

}
