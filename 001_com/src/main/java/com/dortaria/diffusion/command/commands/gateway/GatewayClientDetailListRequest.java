package com.dortaria.diffusion.command.commands.gateway;

import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * A request for a list of client details.
 */
@Immutable
public final class GatewayClientDetailListRequest {

    /**
     * The gateway client types to filter the response by or {@code null} to include all types of client.
     */
    private final Set<String> types;

    /**
     * The client ids to filter the response by or {@code null} to include all clients.
     */
    private final Set<String> ids;

    /**
     * Create a new request object filtered.
     *
     * @param types the gateway client types to filter the response by or {@code null} to include all types of client.
     * @param ids the client ids to filter the response by or {@code null} to include all clients.
     */
    public GatewayClientDetailListRequest(Set<String> types, Set<String> ids) {
        // A null set means no filter on that dimension, which differs from an empty set; the
        // serialiser keeps this difference.
        this.types = types;
        this.ids = ids;
    }

    /**
     * The gateway client types to filter the response by or {@code null} to include all types of client.
     */
    public Set<String> getTypes() {
        return types;
    }

    /**
     * The client ids to filter the response by or {@code null} to include all clients.
     */
    public Set<String> getIds() {
        return ids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayClientDetailListRequest)) {
            return false;
        }
        GatewayClientDetailListRequest request = (GatewayClientDetailListRequest) o;
        return Objects.equals(types, request.types) &&
            Objects.equals(ids, request.ids);
    }

    @Override
    public int hashCode() {
        return Objects.hash(types, ids);
    }

    @Override
    public String toString() {
        return "GatewayClientDetailListRequest[" +
            "types=" + types +
            ", ids=" + ids +
            ']';
    }
}
