package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Class which bundles either the {@link GatewayClient} returned from a registration request (to
 * define the client identity and schema) or an error code returned if the registration failed.
 * Exactly one of these will be non-null.
 *
 */
@Immutable
public final class GatewayRegistrationResponse {

    /**
     * Exactly one of these two fields is set, depending on which constructor was used.
     */
    private final GatewayClient theGatewayClient;
    private final Gateway.GatewayRegistrationException.ErrorCode theErrorCode;

    /**
     * Constructor.
     *
     * @param gatewayClient the registered gateway client
     */
    public GatewayRegistrationResponse(GatewayClient gatewayClient) {
        super();
        theGatewayClient = gatewayClient;
        theErrorCode = null;
    }

    /**
     * Constructor.
     *
     * @param errorCode the registration error code
     */
    public GatewayRegistrationResponse(Gateway.GatewayRegistrationException.ErrorCode errorCode) {
        super();
        theGatewayClient = null;
        theErrorCode = errorCode;
    }

    /**
     * Get the gateway client.
     *
     * @return the gateway client
     */
    public GatewayClient getGatewayClient() {
        return theGatewayClient;
    }

    /**
     * Get the registration error code.
     *
     * @return the error code
     */
    public Gateway.GatewayRegistrationException.ErrorCode getErrorCode() {
        return theErrorCode;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theGatewayClient, theErrorCode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayRegistrationResponse)) {
            return false;
        }
        final GatewayRegistrationResponse other = (GatewayRegistrationResponse) obj;
        return Objects.equals(theGatewayClient, other.theGatewayClient)
            && Objects.equals(theErrorCode, other.theErrorCode);
    }

    @Override
    public String toString() {
        // A null error code is treated as the success case when choosing which value to print.
        if (theErrorCode == null) {
            return "GatewayRegistrationResponse [Gateway Client=" + theGatewayClient + "]";
        } else {
            return "GatewayRegistrationResponse [Error=" + theErrorCode + "]";
        }
    }
}
