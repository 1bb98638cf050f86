/*
 * Holds one gateway registration under this object's monitor: the main request stream, the
 * declared service types and the services keyed by id. Registering is a validate call followed by
 * a register call. A non-null main stream is what marks the gateway as registered, and it is set
 * last, so a failed service registration leaves the registry unregistered and empty. Once
 * registered, services can be added, replaced or removed one at a time, and deregister closes
 * every stream and resets all state.
 */
package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.gateway.Gateway.RequestStream;
import com.dortaria.diffusion.gateway.Gateway.Service;
import com.dortaria.diffusion.gateway.Gateway.ServiceId;
import com.dortaria.diffusion.gateway.Gateway.ServiceRequestStream;
import com.dortaria.diffusion.gateway.Gateway.ServiceType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link GatewayRegistry}.
 *
 */
@ThreadSafe
public final class GatewayRegistryImpl implements GatewayRegistry {

    /**
     * Null means unregistered; every register method refuses to run while it is set.
     */
    @GuardedBy("this")
    private RequestStream theRequestStream = null;

    /**
     * Keyed by type name, in insertion order, so getServiceTypes returns the types in the order
     * they were given at registration.
     */
    @GuardedBy("this")
    private final Map<String, ServiceType> theServiceTypes = new LinkedHashMap<>();

    /**
     * Ordered by type and then by name; for example ids (mq,a), (db,b) and (mq,0) are held as
     * (db,b), (mq,0), (mq,a). Two ids with equal type and name are the same key.
     */
    @GuardedBy("this")
    private final Map<ServiceId, Service> theServices = new TreeMap<>(new Comparator<ServiceId>() {
        @Override
        public int compare(ServiceId id1, ServiceId id2) {
            final int result = id1.getType().compareTo(id2.getType());
            return (result == 0) ? id1.getName().compareTo(id2.getName()) : result;
        }
    });

    @Override
    public synchronized void validateRegister(RequestStream mainRequestStream) {
        if (theRequestStream != null) {
            throw new IllegalStateException("Already registered");
        }
        // A ServiceRequestStream must go through the service overload, which also declares the
        // service types it supports.
        if (Objects.requireNonNull(mainRequestStream, "requestStream is null") instanceof ServiceRequestStream) {
            throw new IllegalArgumentException(
                "This method cannot be used to register a ServiceRequestStream");
        }
    }

    @Override
    public synchronized void register(RequestStream mainRequestStream) {
        if (theRequestStream != null) {
            throw new IllegalStateException("Already registered");
        }
        theRequestStream = mainRequestStream;
    }

    @Override
    public synchronized void validateRegister(ServiceRequestStream mainRequestStream, List<ServiceType> serviceTypes) {
        Objects.requireNonNull(mainRequestStream, "requestStream is null");
        if (theRequestStream != null) {
            throw new IllegalStateException("Already registered");
        }
        if (Objects.requireNonNull(serviceTypes, "serviceTypes is null").isEmpty()) {
            throw new IllegalArgumentException("At least one service type must be registered");
        }
        // Scratch map used only to spot a repeated name, for example types a, b, a throw on the
        // third; theServiceTypes is left untouched, so validating changes no state.
        final Map<String, ServiceType> map = new HashMap<>();
        serviceTypes.forEach(t -> {
            final String typeName = t.getName();
            if (map.putIfAbsent(typeName, t) != null) {
                throw new IllegalArgumentException("Duplicate service type '" + typeName + '\'');
            }
        });
    }

    @Override
    public synchronized void register(
            ServiceRequestStream mainRequestStream,
            List<ServiceType> serviceTypes,
            List<Service> services) {
        // Checked again because another thread may have registered between validateRegister and
        // this call.
        if (theRequestStream != null) {
            throw new IllegalStateException("Already registered");
        }
        Objects.requireNonNull(services, "services is null");
        // Types are stored before services so the containsKey check below can see them; put keeps
        // the last type given for a name.
        serviceTypes.forEach(t -> theServiceTypes.put(t.getName(), t));
        services.forEach(service -> {
            final ServiceId serviceId = service.getDetail().getId();
            // Each failure path calls clear before throwing, which removes the types and any
            // services already stored; the throw escapes the forEach, and theRequestStream is
            // still null.
            if (service.getRequestStream() instanceof ServiceRequestStream) {
                clear();
                throw new IllegalArgumentException(
                    "Request stream for service '" + serviceId + "' must not be a ServiceRequestStream");
            }
            if (theServiceTypes.containsKey(serviceId.getType())) {
                if (theServices.putIfAbsent(serviceId, service) == null) {
                    // This return only ends the lambda for this service; the loop goes on to the
                    // next one.
                    return;
                } else {
                    clear();
                    throw new IllegalArgumentException(
                        "Duplicate service '" + serviceId + '\'');
                }
            }
            clear();
            throw new IllegalArgumentException(
                "Service '" + serviceId + "' has an undeclared service type");
        });
        // Set only after every service has been accepted, so the gateway never appears registered
        // with a partial service set.
        theRequestStream = mainRequestStream;
    }

    @Override
    public synchronized RequestStream getRequestStream() {
        return theRequestStream;
    }

    @Override
    public synchronized List<ServiceType> getServiceTypes() {
        // A copy is returned so callers never iterate the guarded map outside the lock.
        return new ArrayList<>(theServiceTypes.values());
    }

    @Override
    public synchronized boolean hasServiceType(String type) {
        return theServiceTypes.containsKey(type);
    }

    @Override
    public synchronized boolean hasService(ServiceId id) {
        return theServices.containsKey(id);
    }

    @Override
    public synchronized List<Service> getServices() {
        return new ArrayList<>(theServices.values());
    }

    @Override
    public synchronized RequestStream getServiceRequestStream(ServiceId id) {
        final Service service = theServices.get(id);
        // Null for an unknown id; the request service turns that into a rejected request.
        return (service != null) ? service.getRequestStream() : null;
    }

    @Override
    public synchronized void addService(Service service) {
        // Registration is not checked here; with no types declared, as when registered without
        // services, every service fails the type check at the end.
        final ServiceId serviceId = service.getDetail().getId();
        if (service.getRequestStream() instanceof ServiceRequestStream) {
            throw new IllegalArgumentException(
                "Request stream for service '" + serviceId + "' must not be a ServiceRequestStream");
        }
        if (theServiceTypes.containsKey(serviceId.getType())) {
            if (theServices.putIfAbsent(serviceId, service) == null) {
                return;
            } else {
                throw new IllegalArgumentException("Service '" + serviceId + "' already exists");
            }
        }
        throw new IllegalArgumentException("Service '" + serviceId + "' has an undeclared service type");
    }

    @Override
    public synchronized void replaceService(Service service) {
        final ServiceId serviceId = service.getDetail().getId();
        if (service.getRequestStream() instanceof ServiceRequestStream) {
            throw new IllegalArgumentException(
                "Request stream for service '" + serviceId + "' must not be a ServiceRequestStream");
        }
        // Computes the result of the mapping and replaces the entry with that value
        // Fails if no existing entry is present
        if (theServices.computeIfPresent(serviceId, (k, v) -> {
            // The old stream is closed only when the new service uses a different stream object,
            // so replacing a service's detail with the same stream keeps that stream open. The
            // lambda runs only for an existing id; for an absent id computeIfPresent returns null
            // and the call throws.
            final RequestStream rs = v.getRequestStream();
            if (rs != service.getRequestStream()) {
                rs.onClose();
            }
            return service;
        }) == null) {
            throw new IllegalArgumentException("Service '" + serviceId + "' did not already exist");
        }
    }

    @Override
    public synchronized void removeService(ServiceId id) {
        // Removing an unknown id does nothing.
        final Service service = theServices.remove(id);
        if (service != null) {
            service.getRequestStream().onClose();
        }
    }

    @Override
    public synchronized void deregister() {
        // Deregistering an unregistered registry does nothing; otherwise the main stream is closed
        // first, then each service stream in id order, and then all state is cleared.
        if (theRequestStream != null) {
            theRequestStream.onClose();
            theServices.forEach((k, v) -> v.getRequestStream().onClose());
            theRequestStream = null;
            clear();
        }
    }

    /**
     * Every caller already holds the monitor, which these guarded maps need.
     */
    private void clear() {
        theServiceTypes.clear();
        theServices.clear();
    }

}
