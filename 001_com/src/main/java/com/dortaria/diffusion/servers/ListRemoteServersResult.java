/*
 * Keeps an unmodifiable snapshot of the remote servers, so later changes to the caller's list are
 * not seen.
 */
package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * The remote servers of the server.
 */
@Immutable
public final class ListRemoteServersResult {

    private final List<RemoteServers.RemoteServer> theServers;

    /**
     * Constructor.
     *
     * @param servers the servers; copied
     */
    public ListRemoteServersResult(List<? extends RemoteServers.RemoteServer> servers) {
        // Copying before wrapping means the result neither tracks the original list nor lets
        // anyone change it.
        theServers = Collections.unmodifiableList(new ArrayList<>(servers));
    }

    /**
     * @return the servers
     */
    public List<RemoteServers.RemoteServer> getServers() {
        return theServers;
    }

    @Override
    public boolean equals(Object o) {
        // Two results are equal only when they hold equal servers in the same order.
        return this == o ||
            o instanceof ListRemoteServersResult && theServers.equals(((ListRemoteServersResult) o).theServers);
    }

    @Override
    public int hashCode() {
        return theServers.hashCode();
    }

    @Override
    public String toString() {
        // The list's own text follows directly, giving for example "ListRemoteServersResult[a,
        // b]".
        return "ListRemoteServersResult" + theServers;
    }
}
