package com.dortaria.diffusion.gateway;

import com.dortaria.diffusion.gateway.Gateway.RequestStream;
import com.dortaria.diffusion.gateway.Gateway.Service;
import com.dortaria.diffusion.gateway.Gateway.ServiceDetail;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link Service}.
 *
 */
@Immutable
public final class GatewayService implements Service {

    /**
     * Neither field is null-checked here, even though the constructor documentation forbids null.
     */
    private final ServiceDetail theDetail;
    private final RequestStream theRequestStream;

    /**
     * Constructor.
     * @param detail of the service (may not be {@code null})
     * @param requestStream to receive all the requests to the service (may not be {@code null})
     */
    public GatewayService(ServiceDetail detail, RequestStream requestStream) {
        theDetail = detail;
        theRequestStream = requestStream;
    }

    @Override
    public ServiceDetail getDetail() {
        return theDetail;
    }

    @Override
    public RequestStream getRequestStream() {
        return theRequestStream;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theDetail, theRequestStream);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayService)) {
            return false;
        }
        final GatewayService other = (GatewayService) obj;
        // Request streams are compared by identity, which matches the identity check the registry
        // uses when replacing a service.
        return theDetail.equals(other.theDetail) && theRequestStream == other.theRequestStream;
    }

    @Override
    public String toString() {
        return "Service [" + theDetail + ", Request Stream=" + theRequestStream + ']';
    }

}
