/*
 * Opens network channels to a server, either by connecting a new socket through the socket channel
 * factory or by reusing the socket of an existing parent channel. Both public methods pass into
 * one private helper, which chooses between a plain and a secure channel from the server details.
 * For a secure connection it wraps the channel in an SSL channel and completes the TLS handshake
 * before returning it. Otherwise the channel is returned unchanged.
 */
package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.io.nio.SSLNetworkChannel;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;

import net.jcip.annotations.Immutable;

/**
 * Low-level network connection factory
 *
 */
@Immutable
public final class NetworkChannelFactoryImpl implements NetworkChannelFactory {

    /**
     * Opens the raw socket for forward connections; reverse connections never use it.
     */
    private final SocketChannelFactory socketChannelFactory;

    /**
     * Constructor.
     */
    public NetworkChannelFactoryImpl() {
        this(new SocketChannelFactoryImpl());
    }

    /**
     * Lets code in this package supply its own socket factory; the public constructor passes a
     * SocketChannelFactoryImpl.
     */
    NetworkChannelFactoryImpl(SocketChannelFactory socketChannelFactory) {
        this.socketChannelFactory = socketChannelFactory;
    }

    @Override
    public NetworkChannel createChannel(
            ServerDetails connectionInfo,
            ByteBuffer initialBuffer,
            NetworkContext networkContext) throws ConnectionException {
        // The socket is connected before any channel object exists, and the new channel is bound
        // to the caller's network context.
        final SocketChannel socketChannel = socketChannelFactory.connect(connectionInfo);
        NetworkChannel channel = new NetworkChannel(socketChannel, networkContext);
        return createChannel(socketChannel, channel, connectionInfo, initialBuffer);
    }

    @Override
    public NetworkChannel createReverseChannel(
        ServerDetails connectionInfo,
        ByteBuffer initialBuffer,
        NetworkChannel parentChannel) throws ConnectionException {
        // No socket is opened here: the parent's socket and the parent channel itself are passed
        // on, so a secure result wraps the parent channel.
        return createChannel(
            parentChannel.getSocketChannel(),
            parentChannel,
            connectionInfo,
            initialBuffer
        );
    }

    private NetworkChannel createChannel(
            SocketChannel socketChannel,
            NetworkChannel channel,
            ServerDetails connectionInfo,
            ByteBuffer initialBuffer) throws ConnectionException {
        // For a non-secure connection the initial buffer is not used and no handshake takes place.
        if (connectionInfo.isSecureConnection()) {
            try {
                final String hostName = connectionInfo.getHost();

                // The host name is passed twice; the second copy becomes null when host
                // verification is disabled in the server details.
                final SSLNetworkChannel sslNetworkChannel =
                    new SSLNetworkChannel(
                        channel,
                        connectionInfo.getSSLContext(),
                        true,
                        hostName,
                        connectionInfo.isSSLHostVerificationDisabled() ? null : hostName,
                        connectionInfo.getInputBufferSize(),
                        connectionInfo.getOutputBufferSize());

                try {
                    // If the handshake fails, the SSL channel is closed before the error is
                    // rethrown, so the caller never receives a channel that is only partly set up.
                    sslNetworkChannel.handShake(initialBuffer, connectionInfo.getWriteTimeout());
                    return sslNetworkChannel;
                }
                catch (IOException ioe) {
                    sslNetworkChannel.close();
                    throw new ConnectionException(String.format("Failed to connect to %s: %s",
                            connectionInfo, ioe.getLocalizedMessage()), ioe);
                }
            }
            catch (NoSuchAlgorithmException ns) {
                // On this path only the raw socket channel is closed, quietly, and not the SSL
                // wrapper.
                IOUtils.closeQuietly(socketChannel);
                throw new ConnectionException("Connection to " + connectionInfo + " has failed", ns);
            }
        }
        else {
            return channel;
        }
    }
}
