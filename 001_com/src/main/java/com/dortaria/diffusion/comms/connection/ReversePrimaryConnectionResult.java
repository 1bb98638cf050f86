package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * The result of successfully creating a "reverse" primary connection.
 */
@Immutable
public final class ReversePrimaryConnectionResult {
    /**
     * Fields are final and set only in the constructor. The ByteBuffer is shared rather than
     * copied, so its position and contents can still change.
     */
    private final NetworkChannel theNetworkChannel;
    private final ByteBuffer theInitialBuffer;
    private final ServerDetails theServerDetails;

    /**
     * Create an instance.
     * @param networkChannel the newly created connection
     * @param initialBuffer the initial buffer from the connection
     * @param serverDetails the server details
     */
    public ReversePrimaryConnectionResult(
        NetworkChannel networkChannel,
        ByteBuffer initialBuffer,
        ServerDetails serverDetails) {
        this.theNetworkChannel = networkChannel;
        theInitialBuffer = initialBuffer;
        theServerDetails = serverDetails;
    }

    /**
     * @return the newly created connection
     */
    public NetworkChannel getNetworkChannel() {
        return theNetworkChannel;
    }

    /**
     * @return the initial buffer of the connection
     */
    public ByteBuffer getInitialBuffer() {
        // Returns the same buffer instance each time. Reading from it changes its position for
        // every holder.
        return theInitialBuffer;
    }

    /**
     * Returns the ServerDetails of the server which initiated this connection.
     *
     * @return The {@link com.dortaria.diffusion.api.internal.connection.ServerDetails} of the server which
     * initiated this connection.
     */
    public ServerDetails getServerDetails() {
        return theServerDetails;
    }
}
