package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.internal.connection.ServerDetails;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Socket channel factory service.
 *
 */
@Immutable
/* package */ final class SocketChannelFactoryImpl implements SocketChannelFactory {

    private static final Logger LOG = I18nLogger.getLogger(SocketChannelFactoryImpl.class);
    /**
     * Each flag makes the undersized-buffer info message appear at most once per factory instance,
     * even with concurrent connects. Later occurrences are logged only at trace.
     */
    private final AtomicBoolean inputBufferOversizedWarned = new AtomicBoolean();
    private final AtomicBoolean outputBufferOversizedWarned = new AtomicBoolean();
    @Override
    public SocketChannel connect(
            final ServerDetails serverDetails) throws ConnectionException {

        // Get the proxy connector (might be null).
        final ProxyConnector proxyConnector = serverDetails.getProxyConnector();
        // The proxy connector makes its own connection. Socket options, local bind and connection
        // timeout are applied only on the direct path below.
        if (proxyConnector != null) {
            // Connect via the proxy-connector.
            return proxyConnector.sendConnectRequest(
                    serverDetails.getHost(),
                    serverDetails.getPort());
        } else {

            // Connecting directly to the server (without a proxy).
            try {
                return connectDirectly(serverDetails);
            } catch (final IOException | UnresolvedAddressException e) {
                // UnresolvedAddressException is unchecked and comes from connecting to an
                // unresolvable host. Both it and IOExceptions become a ConnectionException that
                // keeps the cause.
                throw new ConnectionException(String.format(
                        "Failed to connect to %s: %s",
                        serverDetails,
                        e.getLocalizedMessage()), e);
            }
        }
    }

    /**
     * Make a direct connection to the server specified by the server location.
     *
     * @param socketDetails the location of the server to connect to
     * @return the opened channel.
     * @throws IOException if an I/O error occurs
     */
    private SocketChannel connectDirectly(
            final ServerDetails socketDetails) throws IOException {

        // Create a socket channel.
        final SocketChannel channel = SocketChannel.open();


        if (LOG.isTraceEnabled()) {
            LOG.trace("{}.connectDirectly(), opened: {} {}", getClass().getSimpleName(), channel.hashCode(), channel);
        }
        // The returned channel is blocking. connectSocket switches it to non-blocking only for the
        // connect and restores blocking mode afterwards.
        channel.configureBlocking(true);

        // Set socket options.
        final Socket socket = channel.socket();

        // Disabling Nagle's algorithm sends small frames immediately instead of waiting to
        // coalesce them.
        socket.setTcpNoDelay(true);

        // Buffer sizes are set before connecting. A receive buffer larger than 64K only takes
        // effect for TCP window scaling if it is set before the connection is made.
        setSendBufferSize(socket, socketDetails.getOutputBufferSize());
        setReceiveBufferSize(socket, socketDetails.getInputBufferSize());

        // Bind the socket to the local address if specified.
        final SocketAddress localSocketAddress = socketDetails.getLocalSocketAddress();
        if (localSocketAddress != null) {
            try {
                // If the runtime has no SocketChannel.bind, the failure is only logged and the
                // connection continues from an unbound local address. A BindException aborts the
                // connect.
                channel.bind(localSocketAddress);
            } catch (final NoSuchMethodError ex) {
                LOG.info("COMMS_LOCAL_BIND_FAILED", localSocketAddress);
            } catch (final BindException e) {
                throw new ConnectionException(String.format(
                        "Cannot bind socket to local address \"%s\": %s",
                        localSocketAddress,
                        e.getLocalizedMessage()), e);
            }
        }

        // Connect to the server socket in non-blocking mode.
        connectSocket(
                channel,
                new InetSocketAddress(socketDetails.getHost(), socketDetails.getPort()),
                socketDetails.getConnectionTimeout());

        return channel;
    }

    /**
     * Sets the <code>send buffer size</code> option to the specified
     * value and logs the size actually allocated.
     *
     * @param socket the <code>Socket</code> to modify
     * @param sendBufferSize the desired size in bytes for the
     * socket's output buffer.
     * @throws SocketException if there is an error in
     * the underlying protocol.
     */
    private void setSendBufferSize(final Socket socket, final int sendBufferSize) throws SocketException {
        socket.setSendBufferSize(sendBufferSize);
        // The requested size is only a hint, so the size actually granted is read back for the
        // check below.
        int actualSendBufferSize = socket.getSendBufferSize();

        // Note that Socket.setSendBufferSize && Socket.setReceiveBufferSize's javadoc say
        // that the value requested is just a "hint" and the actual buffer size is determined by the client.
        // The implementations we have found will ensure the actual buffer size is at least
        // the value requested - so the 1st check in the following 2 blocks is to check for that.
        if (actualSendBufferSize < sendBufferSize) {
            // compareAndSet lets only the first thread that sees an undersized buffer log at info.
            if (outputBufferOversizedWarned.compareAndSet(false, true)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                            "COMMS_UNABLE_TO_ALLOCATE_SEND_BUFFER",
                            "Outbound Connection",
                            sendBufferSize,
                            actualSendBufferSize);
                }
                // else if the user has already been warned not to repeat ourselves
            } else if (LOG.isTraceEnabled()) {
                LOG.trace("Outbound Connection: socket send buffer requested was allocated: {}",
                        actualSendBufferSize);
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("Outbound Connection: socket send buffer requested was allocated: {}",
                    actualSendBufferSize);
        }
    }

    /**
     * Sets the <code>receive buffer size</code> option to the specified
     * value and logs the size actually allocated.
     *
     * @param socket the <code>Socket</code> to modify
     * @param receiveBufferSize the desired size in bytes for the
     * socket's input buffer.
     * @throws SocketException if there is an error in
     * the underlying protocol.
     */
    private void setReceiveBufferSize(final Socket socket, final int receiveBufferSize) throws SocketException {
        socket.setReceiveBufferSize(receiveBufferSize);
        int actualReceiveBufferSize = socket.getReceiveBufferSize();
        if (actualReceiveBufferSize < receiveBufferSize) {
            // compareAndSet lets only the first thread that sees an undersized buffer log at info.
            if (inputBufferOversizedWarned.compareAndSet(false, true)) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(
                            "COMMS_UNABLE_TO_ALLOCATE_RECEIVE_BUFFER",
                            "Outbound Connection",
                            receiveBufferSize,
                            actualReceiveBufferSize);
                }
                // else if the user has already been warned not to repeat ourselves
            } else if (LOG.isTraceEnabled()) {
                LOG.trace("Outbound Connection: socket receive buffer requested was allocated: {}",
                        actualReceiveBufferSize);
            }
        } else if (LOG.isTraceEnabled()) {
            LOG.trace("Outbound Connection: socket receive buffer requested was allocated: {}",
                    actualReceiveBufferSize);
        }
    }

    /**
     * Open a connection to the indicated endpoint.
     *
     * @param channel the channel to connect
     * @param endpoint the endpoint to connect to
     * @param timeout the timeout to use for the connection attempt, use <code>0</code>
     *        for no timeout
     * @throws IOException if the connection fails.
     */
    private static void connectSocket(
            final SocketChannel channel,
            final SocketAddress endpoint,
            final long timeout)
            throws IOException {

        Selector selector;
        try {
            /*
             * Open the selector before attempting the connection in case creating the selector fails.
             */
            selector = Selector.open();
        } catch (IOException e) {
            // If the selector cannot be opened, the caller's channel is closed here before
            // rethrowing.
            IOUtils.closeQuietly(channel);
            throw e;
        }
        // The channel must be non-blocking both for connect() to return at once and for register()
        // to accept it.
        channel.configureBlocking(false);
        try {
            // connect() can complete immediately, for example to a local address, and then no
            // selector wait is needed.
            if (channel.connect(endpoint)) {
                selector.close();
                channel.configureBlocking(true);
                return;
            }
            long timeoutLeft = timeout;
            // The deadline is fixed once, so spurious wakeups do not extend it. For example, with
            // a timeout of 5000 started at 1000, endTime is 6000, and a wakeup at 4000 leaves 2000
            // ms.
            long endTime = SystemTime.currentTimeMillis() + timeout;
            channel.register(
                    selector,
                    SelectionKey.OP_CONNECT);
            do {
                // select(0) blocks until the key is ready, so a timeout of 0 waits indefinitely.
                // The loop condition also never ends on time when the timeout is 0 or less.
                final int ret = selector.select(timeoutLeft);
                if (ret > 0) {
                    // finishConnect returns false while the connect is still pending, and the loop
                    // then waits again. A refused connection throws instead and reaches the catch
                    // below.
                    if (channel.finishConnect()) {
                        selector.close();
                        channel.configureBlocking(true);
                        return;
                    }
                }
                timeoutLeft = endTime - SystemTime.currentTimeMillis();
            } while (timeout <= 0 || timeoutLeft > 0);
            // The selector is closed before restoring blocking mode. A channel still registered
            // with an open selector cannot be made blocking.
            selector.close();
            channel.configureBlocking(true);
            // SocketTimeoutException is an IOException, so the catch below also runs and closes
            // the channel; closing the selector again there has no effect.
            throw new SocketTimeoutException("SocketChannel.connect() timed out after " + timeout + "ms");
        } catch (IOException | UnresolvedAddressException e) {
            selector.close();
            IOUtils.closeQuietly(channel);
            throw e;
        }
    }
}
