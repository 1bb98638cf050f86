/*
 * Immutable holder pairing a service definition with its request stream and description. Name,
 * type and id are read from the definition on every call, so a null definition fails there, while
 * equals and hashCode tolerate nulls through Objects.
 */
package com.pridelia.gateway.services;

import com.pridelia.gateway.framework.ServiceDefinition;
import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.ThreadSafe;

/**
 * Every field is final and set only in the constructor.
 */
@ThreadSafe
public final class ServiceDetail {
    private final ServiceDefinition serviceDefinition;
    private final Gateway.RequestStream requestStream;
    private final String description;

    public ServiceDetail(
        ServiceDefinition serviceDefinition,
        Gateway.RequestStream requestStream,
        String description) {
        this.serviceDefinition = serviceDefinition;
        this.requestStream = requestStream;
        this.description = description;
    }

    public String getName() {
        return serviceDefinition.getServiceName();
    }

    public String getType() {
        return serviceDefinition.getServiceType().getName();
    }

    public UUID getId() {
        return serviceDefinition.getId();
    }

    public Gateway.RequestStream getRequestStream() {
        return requestStream;
    }

    public String getDescription() {
        return description;
    }

    public ServiceDefinition getServiceDefinition() {
        return serviceDefinition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServiceDetail)) {
            return false;
        }
        ServiceDetail that = (ServiceDetail) o;
        // Two details with the same definition but different request streams or descriptions are
        // not equal.
        return Objects.equals(serviceDefinition, that.serviceDefinition) &&
            Objects.equals(requestStream, that.requestStream) &&
            Objects.equals(description, that.description);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal details share a hash.
        return Objects.hash(serviceDefinition, requestStream, description);
    }

    @Override
    public String toString() {
        // Shows only the definition, so two unequal details can print alike.
        return serviceDefinition.toString();
    }
}
