/*
 * Immutable carrier for the status items a gateway reports for a client, tagged with the request
 * type it answers; one object serves as both the gateway response and the client status view. The
 * constructor copies the given list into an unmodifiable one, so later changes to the caller's
 * list do not show through and readers cannot alter the stored items.
 */
package com.dortaria.diffusion.command.commands.gateway.status;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Status response implementation.
 */
@Immutable
public final class GetStatusResponse
        implements GatewayResponse, GatewayControl.ClientStatus {

    private final GatewayRequestType theRequestType;
    private final List<Gateway.StatusItem> statusItems;

    /**
     * Constructor.
     *
     * @param requestType the request type
     * @param statusItems the status items
     */
    public GetStatusResponse(
            GatewayRequestType requestType, List<Gateway.StatusItem> statusItems) {
        theRequestType = requestType;
        // Copying before wrapping means a null list fails here with a NullPointerException from
        // the ArrayList constructor.
        this.statusItems = Collections.unmodifiableList(new ArrayList<>(statusItems));
    }

    @Override
    public GatewayRequestType getType() {
        return theRequestType;
    }

    @Override
    public List<Gateway.StatusItem> getStatusItems() {
        return statusItems;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GetStatusResponse)) {
            return false;
        }

        GetStatusResponse that = (GetStatusResponse) o;
        // Request types are compared by reference; status items are compared element by element
        // and in order.
        return theRequestType == that.theRequestType
                && Objects.equals(statusItems, that.statusItems);
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRequestType, statusItems);
    }

    @Override
    public String toString() {
        return "ClientStatus [" + statusItems + ']';
    }
}
