package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;

import java.nio.ByteBuffer;

/**
 * A factory for creating {@link NetworkChannel} instances.
 */
public interface NetworkChannelFactory {
    /**
     * Form a new {@link NetworkChannel} instance.
     *
     * @param connectionInfo
     *            - the {@link ServerDetails} for the server.
     * @param initialBuffer
     *            - the initial byte buffer.
     * @param networkContext
     *            - the {@link NetworkContext}
     * @return a new {@link NetworkChannel} instance.
     * @throws ConnectionException
     */
    NetworkChannel createChannel(
        ServerDetails connectionInfo,
        ByteBuffer initialBuffer,
        NetworkContext networkContext) throws ConnectionException;

    /**
     * Creates a new {@link NetworkChannel} instance based on reverse connection
     * endpoint. This means that rather than using the {@link ServerDetails} to
     * connect to the server, an existing connection is used and upgraded with
     * the new parameters.
     * @param connectionInfo - the {@link ServerDetails} for the server.
     * @param initialBuffer
     *            - the initial byte buffer.
     * @param parentChannel the parent channel
     * @return the new channel
     * @throws ConnectionException
     */
    NetworkChannel createReverseChannel(
        ServerDetails connectionInfo,
        ByteBuffer initialBuffer,
        NetworkChannel parentChannel) throws ConnectionException;
}
