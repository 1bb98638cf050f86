package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.comms.connection.NetworkChannelFactory;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.NetworkContext;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Opens a network channel to the server, blocking, and completes a future with it or with the
 * failure. Run it on a thread that may block, never on the multiplexer.
 */
@Immutable
final class NetworkChannelCreator implements Runnable {

    private static final Logger LOG = I18nLogger.getLogger(NetworkChannelCreator.class);

    private final NetworkChannelFactory networkChannelFactory;
    private final ServerDetails serverDetails;
    private final NetworkContext networkContext;
    private final CompletableFuture<NetworkChannel> channelCreation;

    /**
     * Constructor.
     *
     * @param networkChannelFactory creates the channel
     * @param serverDetails the server to connect to
     * @param networkContext the network context of the channel
     * @param channelCreation completed with the channel, or exceptionally if it cannot be opened
     */
    NetworkChannelCreator(
        NetworkChannelFactory networkChannelFactory,
        ServerDetails serverDetails,
        NetworkContext networkContext,
        CompletableFuture<NetworkChannel> channelCreation) {
        this.networkChannelFactory = networkChannelFactory;
        this.serverDetails = serverDetails;
        this.networkContext = networkContext;
        this.channelCreation = channelCreation;
    }

    @Override
    public void run() {
        // The buffer only serves a TLS handshake: the server sends nothing on these channels
        // before the client's first request, so it holds no data worth keeping afterwards.
        final DirectByteBufferPool buffers = networkContext.getBufferPool();
        // Taken before the try, so the finally always has a buffer to release. If provide throws,
        // nothing was taken.
        final ByteBuffer initialBuffer = buffers.provide(serverDetails.getInputBufferSize());
        try {
            final NetworkChannel channel =
                networkChannelFactory.createChannel(serverDetails, initialBuffer, networkContext);
            LOG.trace("Created {} to {}", channel, serverDetails);
            if (!channelCreation.complete(channel)) {
                // Nobody can use it any more
                channel.close();
            }
        }
        catch (Exception e) {
            // Any failure, checked or not, must reach the waiting caller
            LOG.trace("Failed to create channel to {}", serverDetails, e);
            // If the future was already completed or cancelled, this has no effect and the failure
            // is only traced.
            channelCreation.completeExceptionally(e);
        }
        finally {
            // Released on every path, success or failure, so the channel must not depend on this
            // buffer once createChannel returns.
            buffers.release(initialBuffer);
        }
    }
}
