package com.dortaria.diffusion.command.commands.gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The list of gateway clients known to the server.
 */
@Immutable
public final class GatewayClientList {

    private final List<GatewayClientKey> theClients;

    /**
     * Constructor.
     *
     * @param clients the client keys
     */
    public GatewayClientList(List<GatewayClientKey> clients) {
        // Copying before wrapping means later changes to the caller's list do not show here. It
        // also means getClients cannot modify the contents. A null list fails at the copy.
        theClients = Collections.unmodifiableList(new ArrayList<>(clients));
    }

    /**
     * Get the client keys.
     *
     * @return the client keys
     */
    public List<GatewayClientKey> getClients() {
        return theClients;
    }

    @Override
    public int hashCode() {
        return theClients.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // List equality is positional, so the same keys in a different order are unequal.
        return obj instanceof GatewayClientList && theClients.equals(((GatewayClientList) obj).theClients);
    }

    @Override
    public String toString() {
        return "GatewayClientList " + theClients;
    }
}
