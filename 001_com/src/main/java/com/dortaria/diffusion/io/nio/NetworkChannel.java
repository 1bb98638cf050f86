package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.exceptions.DiffusionInterruptedException;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import com.dortaria.diffusion.utils.io.IOUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class representing a {@link ReadableNetworkChannel} and a
 * {@link WritableNetworkChannel} over a socket channel.
 */
@NotThreadSafe
public class NetworkChannel implements ReadableNetworkChannel, WritableNetworkChannel {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkChannel.class);

    /**
    * The maximum number of bytes per write call.
    */
    private static final int MAX_CHUNK_SIZE = 1024 * 128;

    /**
     * Updater for remainingBuffer. Taking the pending buffer with a compare-and-set to null means
     * at most one of nonBlockingFlush and releaseRemainingBuffer ever owns it, so it is written or
     * released only once.
     */
    private static final AtomicReferenceFieldUpdater<NetworkChannel, ByteBuffer> REMAINING_BUFFER =
        AtomicReferenceFieldUpdater.newUpdater(NetworkChannel.class, ByteBuffer.class, "remainingBuffer");

    /**
     * Shared future that is already complete, returned when a write or close finishes at once, so
     * no new future is allocated in that case.
     */
    private static final CompletableFuture<Integer> COMPLETED_FUTURE_0 =
        CompletableFuture.completedFuture(0);

    private final InetSocketAddress proxiedRemoteAddress;

    private final SocketChannel socketChannel;

    private static final String SERVER_CLOSE_GRACE_PERIOD_PROPERTY = "diffusion.client.close.timeout2";
    /**
     * Read once from the system property when the class loads, in milliseconds (default 1000). It
     * bounds how long doNonBlockingCloseOutbound keeps retrying before it fails with a timeout.
     */
    private static int serverCloseGracePeriod = Integer.getInteger(
        SERVER_CLOSE_GRACE_PERIOD_PROPERTY, 1000);

    /**
     * Changes the close grace period for every channel. The field is not volatile, so other
     * threads may not see the new value at once.
     */
    static void setServerCloseGracePeriod(int gracePeriodMillis) {
        serverCloseGracePeriod = gracePeriodMillis;
    }

    /**
    * An atomic reference to the remaining bytes to write after a non-blocking
    * I/O operation has written as far as it can without blocking.
    */
    private volatile ByteBuffer remainingBuffer;

    private final NetworkContext networkContext;

    /**
     * All three flags start as closed and are set from the socket's real state in the constructor.
     * A channel whose socket is already closed starts fully shut.
     */
    private volatile boolean closed = true;
    private volatile boolean inputClosed = true;

    private static final AtomicIntegerFieldUpdater<NetworkChannel> OUTBOUND_STATE_UPDATER =
        AtomicIntegerFieldUpdater.newUpdater(NetworkChannel.class, "outboundClosed");

    /* 1=TRUE */
    private volatile int outboundClosed = 1;

    /**
    * Create an instance using the supplied network context.
    * @param socketChannel the socket channel
    * @param networkContext the network context
    */
    public NetworkChannel(SocketChannel socketChannel, NetworkContext networkContext) {
        this(socketChannel, networkContext, null);
    }

    /**
    * Create an instance using the supplied network context.
    *
    * @param socketChannel the socket channel
    * @param networkContext the network context
    * @param proxiedRemoteAddress the proxied remote address
    */
    private NetworkChannel(SocketChannel socketChannel, NetworkContext networkContext,
        InetSocketAddress proxiedRemoteAddress) {

        this.socketChannel = socketChannel;
        this.networkContext = networkContext;
        this.proxiedRemoteAddress = proxiedRemoteAddress;
        // closed is assigned first because the outbound and inbound states below both read it: a
        // closed socket forces both sides to count as shut down.
        this.closed = !socketChannel.isOpen();
        OUTBOUND_STATE_UPDATER.set(this,
            closed || socketChannel.socket().isOutputShutdown() ? 1 : 0);
        this.inputClosed =  closed || socketChannel.socket().isInputShutdown();
    }

    /**
    * Create a new channel from the supplied original, sharing its socket
    * channel, network context and proxied remote address.
    *
    * @param originalChannel the original channel
    */
    protected NetworkChannel(NetworkChannel originalChannel) {
        // The copy shares the same SocketChannel but has its own remainingBuffer and state flags,
        // so closing either channel closes the socket both of them use.
        this(originalChannel.socketChannel, originalChannel.networkContext, originalChannel.proxiedRemoteAddress);
    }

    /**
    * @return the SocketChannel for this NetworkChannel.
    */
    public final SocketChannel getSocketChannel() {
        return this.socketChannel;
    }

    /**
    * @return the DirectByteBufferPool for this NetworkChannel.
    */
    protected final DirectByteBufferPool directBufferPool() {
        return networkContext.getBufferPool();
    }

    /**
    * @return the network context for this NetworkChannel.
    */
    public final NetworkContext networkContext() {
        return networkContext;
    }

    /**
    * {@inheritDoc}
    *
    * Attempts to write out all of the data in the ByteBuffer in a blocking
    * manner. Where the first write does not complete, the rest is written by
    * {@link #flushBuffer(ByteBuffer, long)}.
    *
    * @param buffer the ByteBuffer to write.
    * @param writeTimeout the maximum number of milliseconds to allow for the write.
    */
    @Override
    public int write(ByteBuffer buffer, long writeTimeout)
        throws IOException {

        // A blocking write must not overtake a pending non-blocking remainder, or bytes would
        // reach the socket out of order. This is checked only when assertions are enabled.
        assert !hasRemainingOutputData() : "write() called in conjunction " +
            "with non-blocking I/O";

        int bytesToWrite = buffer.remaining();

        // The first write is tried without a selector. flushBuffer is entered only for a partial
        // write, so a full write never acquires a temporary selector.
        writeBuffer(buffer);

        // Use 3 write attempts each with writeTimeout / 3 timeout
        if (buffer.hasRemaining()) {
            flushBuffer(buffer, writeTimeout);
        }
        // Returns the size of the buffer as it was on entry. Any failure throws instead, so a
        // return always means every byte was written.
        return bytesToWrite;
    }

    /**
     * Writes as much of the buffer as the socket channel accepts and records
     * the bytes written in the network statistics.
     *
     * @param buffer the ByteBuffer to write.
     * @return the number of bytes written
     * @throws IOException if the channel is closed.
     */
    private int writeBuffer(ByteBuffer buffer) throws IOException {
        int wanted = buffer.remaining();
        final int bytes = socketChannel.write(buffer);
        if (bytes < wanted) {
            LOG.trace("{}: Tried to write {} bytes, but only managed {}", this, wanted, bytes);
        }
        // Counts the bytes the socket actually accepted, which may be zero, not the bytes that
        // were asked for.
        networkContext.getNetworkStatistics().updateNetworkOutbound(bytes);
        return bytes;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    @MultiplexerOnly
    public CompletableFuture<Integer> nonBlockingWrite(
        ByteBuffer buffer, DirectByteBufferPool directPool, MultiplexerExecutor multiplexerExecutor) {
        try {
            // On the fast path the buffer has been fully written and released to the pool.
            // Otherwise it is held as remainingBuffer and flushed once the socket is writable.
            if (nonBlockingWriteImmediate(buffer, directPool)) {
                return COMPLETED_FUTURE_0;
            }
            return flushWhenWriteReady(multiplexerExecutor);

        } catch (IOException e) {
            // nonBlockingWriteImmediate has already released the buffer before throwing, so only
            // the failed future is needed here.
            CompletableFuture<Integer> result = new CompletableFuture<>();
            result.completeExceptionally(e);
            return result;
        }
    }

    @Override
    @MultiplexerOnly
    public boolean nonBlockingWriteImmediate(ByteBuffer buffer, DirectByteBufferPool directPool) throws IOException {
        // Only one partial write may be pending at a time. Another write while a remainder exists
        // would reorder bytes or lose a buffer.
        if (this.remainingBuffer != null) {
            throw new IllegalStateException("previous write has not completed; remaining buffer=" + remainingBuffer);
        }
        final int bytesWritten;
        try {
            bytesWritten = writeBuffer(buffer);
        }
        catch (IOException ioe) {
            // The pool buffer is released on failure so it is not lost. The caller must not use it
            // after the exception.
            directPool.release(buffer);
            throw ioe;
        }
        if (buffer.hasRemaining()) {
            LOG.trace("Partial write of '{}' bytes, remaining buffer '{}'", bytesWritten, buffer);
            // Ownership of the buffer passes to the channel. It is released later by a flush, a
            // close or setRemainingBuffer.
            setRemainingBuffer(buffer, directPool);
            return false;
        }
        directPool.release(buffer);
        return true;
    }

    @Override
    @MultiplexerOnly
    public final CompletableFuture<Integer> flushWhenWriteReady(MultiplexerExecutor multiplexerExecutor) {
        CompletableFuture<Integer> result = new CompletableFuture<>();
        onReadyToWrite(multiplexerExecutor, new MultiplexerExecutor.Task() {
            // Counts the write-ready callbacks needed; the future completes with this number,
            // which is 1 if the first flush finished.
            private int flushes = 1;

            @Override
            public void execute(DirectByteBufferPool directPool) {
                try {
                    if (nonBlockingFlush(directPool)) {
                        result.complete(flushes);
                    } else {
                        flushes++;
                        // Registers again for write readiness after each partial flush. The future
                        // stays open until the flush completes or fails.
                        onReadyToWrite(multiplexerExecutor, this);
                    }
                } catch (IOException e) {
                    result.completeExceptionally(e);
                }
            }
        });
        return result;
    }

    @MultiplexerOnly
    public final boolean markOutboundClosed() {
        // Only the caller that moves the state from 0 to 1 gets true. Later callers see false, so
        // the outbound close work runs at most once.
        return OUTBOUND_STATE_UPDATER.compareAndSet(this, 0, 1);
    }

    public final boolean isInputShutdown() {
        return inputClosed;
    }

    public boolean isOutputShutdown() {
        return outboundClosed > 0;
    }

    @MultiplexerOnly
    private CompletableFuture<Integer> doNonBlockingCloseOutbound(
        final DirectByteBufferPool directPool, final MultiplexerExecutor multiplexerExecutor) {
        // Start time of the close, used to enforce serverCloseGracePeriod across retries.
        final long startTime = SystemTime.currentTimeMillis();
        LOG.debug("nonBlockingCloseOutbound() {}", this);
        try {
            // doCloseOutbound always returns true in this class, so the retry path below matters
            // only for subclasses that override it.
            if (doCloseOutbound(directPool)) {
                LOG.debug("nonBlockingCloseOutbound() complete {}", this);
                return COMPLETED_FUTURE_0;
            } else {
                LOG.trace("nonBlockingCloseOutbound() flushing pending data {}", this);
                CompletableFuture<Integer> result = new CompletableFuture<>();
                onReadyToWrite(multiplexerExecutor, new MultiplexerExecutor.Task() {
                    private int retries = 0;

                    @Override
                    public void execute(DirectByteBufferPool directPool) {
                        try {
                            if (doCloseOutbound(directPool)) {
                                LOG.debug("nonBlockingCloseOutbound() complete {}", NetworkChannel.this);
                                result.complete(retries);
                            } else {
                                retries ++;
                                // retries has just been incremented, so the retries > 0 test is
                                // always true; only the elapsed time decides. For example, with
                                // the default 1000 ms, a retry 1200 ms after startTime fails.
                                if (retries > 0
                                    && SystemTime.currentTimeMillis() - startTime > serverCloseGracePeriod) {
                                    throw new IOException("Timeout in non-blocking close of channel");
                                }
                                onReadyToWrite(multiplexerExecutor, this);
                            }
                        } catch (IOException e) {
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Error in nonBlockingCloseOutbound() after {} tries in {}ms {}",
                                    retries, SystemTime.currentTimeMillis() - startTime, NetworkChannel.this, e);
                            }
                            // On any failure the whole socket is closed and pending data released,
                            // not just the outbound side.
                            doCloseSelector(directPool);
                            result.completeExceptionally(e);
                        }
                    }
                });
                return result;
            }
        } catch (IOException ioe) {
            LOG.debug("Error in nonBlockingCloseOutbound(), closing channel {}",
                NetworkChannel.this, ioe);
            doCloseSelector(directPool);
            CompletableFuture<Integer> result = new CompletableFuture<>();
            result.completeExceptionally(ioe);
            return result;
        }
    }

    @Override
    @MultiplexerOnly
    public CompletableFuture<Integer> nonBlockingCloseOutbound(
        final DirectByteBufferPool directPool, final MultiplexerExecutor multiplexerExecutor) {
        if (markOutboundClosed()) {
            // Only the first caller runs the shutdown. Repeated or concurrent calls get the
            // completed future and do not shut the socket down again.
            return doNonBlockingCloseOutbound(directPool, multiplexerExecutor);
        } else {
            LOG.debug("nonBlockingCloseOutbound() complete, outbound already closed {}", this);
            return COMPLETED_FUTURE_0;
        }
    }

    @Override
    @MultiplexerOnly
    public final void nonBlockingCloseInbound(final MultiplexerExecutor multiplexerExecutor, final Runnable onComplete) {
        // The input side is marked closed before the output side is shut. onComplete runs whether
        // the outbound close succeeds or fails, and always after the socket has been scheduled to
        // close.
        doCloseInbound();
        LOG.debug("nonBlockingCloseInbound() - closing outbound side {}", this);
        final DirectByteBufferPool directPool = directBufferPool();
        nonBlockingCloseOutbound(directPool, multiplexerExecutor).whenComplete(
            (result, ex) -> {
                doCloseSelector(directPool);
                onComplete.run();
                LOG.debug("nonBlockingCloseInbound() - complete {}", this, ex);
            }
        );
    }

    @MultiplexerOnly
    private void onReadyToWrite(final MultiplexerExecutor executor, final MultiplexerExecutor.Task task) {
        // The task does not run in the selector's callback itself; it is passed to the
        // multiplexer, so buffer and state handling stay on the multiplexer thread.
        networkContext.getSelector().registerForWrite(socketChannel,
            () -> executor.executeInMultiplexer(task));
    }

    @Override
    @MultiplexerOnly
    public boolean nonBlockingFlush(DirectByteBufferPool directPool) throws IOException {

        ByteBuffer ob;
        do {
            // Claims the pending buffer by swapping it for null, so a concurrent release cannot
            // also free it. Returns true when nothing is pending.
            ob = remainingBuffer;
            /*
            * If there is no pending buffer to write, carry on doing whatever
            * the client asked us to do - return success.
            */
            if (ob == null) {
                return true;
            }
        } while (!casRemainingBuffer(ob, null));


        final int bytesWritten;
        try {
            bytesWritten = writeBuffer(ob);
        }
        catch (IOException ioe) {
            directPool.release(ob);
            throw ioe;
        }
        if (ob.hasRemaining()) {
            LOG.trace("Retry resulted in '{}' bytes being written, remaining buffer '{}'", bytesWritten, ob);
            // Any bytes not yet written are put back as the pending buffer for the next
            // write-ready callback.
            setRemainingBuffer(ob, directPool);
            return false;
        }
        LOG.trace("Retry resulted in '{}' bytes being written, DONE", bytesWritten);
        directPool.release(ob);
        return true;
    }

    /**
    * This attempts to write out all the content of the supplied ByteBuffer,
    * in chunks of at most MAX_CHUNK_SIZE bytes.
    *
    * Starts with plain writes to the channel and if the bytes written equals
    * zero, waits on a temporary selector for the channel to become writable,
    * for up to a third of the write timeout per attempt, failing after too
    * many attempts without progress.
    *
    * @param buffer the ByteBuffer to write.
    * @param writeTimeout the maximum number of milliseconds to allow for the write.
    */
    protected final void flushBuffer(ByteBuffer buffer, long writeTimeout) throws IOException {

        SelectionKey key = null;
        Selector writeSelector = null;
        int attempts = 0;
        // Three select waits of writeTimeout / 3 each. attempts is reset whenever bytes are
        // written, so the timeout applies to time without progress, not to the whole write.
        int maxAttempts = 3;
        // Integer division: a writeTimeout of 1000 gives 333 ms per wait. A positive writeTimeout
        // below 3 gives 1 ms, because select(0) would block with no limit.
        long attemptTimeout = writeTimeout > 0
            ? Math.max(1L, writeTimeout / maxAttempts) : writeTimeout / maxAttempts;
        try {
            while (buffer.hasRemaining()) {

                int bytesWritten;
                if (buffer.remaining() > MAX_CHUNK_SIZE) {
                    int originalLimit = buffer.limit();
                    int chunkSizeLimit = buffer.position() + MAX_CHUNK_SIZE;
                    // The limit is narrowed to cap this write at MAX_CHUNK_SIZE bytes. For
                    // example, position 0 and limit 300000 gives a limit of 131072 for this write.
                    buffer.limit(chunkSizeLimit);
                    bytesWritten = writeBuffer(buffer);
                    // Puts the caller's limit back. If writeBuffer throws, this line is skipped
                    // and the buffer keeps the narrowed limit.
                    buffer.limit(originalLimit);
                } else {
                    bytesWritten = writeBuffer(buffer);
                }

                // if some bytes were written, try the next chunk
                if (bytesWritten > 0) {
                    if (!buffer.hasRemaining()) {
                        // we're done
                        return;
                    }
                    // reset attempts when some data written
                    attempts = 0;
                    continue;
                }
                if (writeSelector == null) {
                    writeSelector = ThreadTemporarySelector.getSelector();
                }

                // Registering again with a selector the channel already uses returns the same key.
                // That key is cancelled only once, in the finally block.
                key = socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
                int keysReady = writeSelector.select(attemptTimeout);
                if (keysReady == 0) {
                    attempts++;
                    LOG.trace("{}: blocking select time out, attempt={}", this, attempts);
                    // The fourth select timeout with no progress fails the write, so the wait is
                    // at most about four periods, one more than the stated writeTimeout.
                    if (attempts > maxAttempts) {
                        throw new IOException("Write timeout after " + writeTimeout + "ms");
                    }
                }
            }
        } finally {
            if (key != null) {
                // The registration is cancelled and the selector returned to the per-thread pool
                // even when the write fails.
                key.cancel();
            }
            if (writeSelector != null) {
                ThreadTemporarySelector.returnSelector(writeSelector);
            }
        }
    }

    /**
    * This attempts to write out all the content of the supplied ByteBuffer in a
    * blocking manner.
    *
    * @param buffer the ByteBuffer to write.
    * @param writeTimeout the maximum number of milliseconds to allow for the write.
    */
    protected final void flush(ByteBuffer buffer, long writeTimeout) throws IOException {
        // A non-blocking socket can accept zero bytes, so it goes through the selector-based loop
        // that has a timeout. A blocking socket just loops on write, with no timeout.
        if (!socketChannel.isBlocking()) {
            flushBuffer(buffer, writeTimeout);
            return;
        }

        while (buffer.hasRemaining()) {
            writeBuffer(buffer);
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public int read(ByteBuffer buffer) throws IOException {
        try {
            int n = socketChannel.read(buffer);
            if (n > 0) {
                networkContext.getNetworkStatistics().updateNetworkInbound(n);
            }
            return n;
        } catch (ClosedChannelException ex) {
            return -1;
        }
    }

    /**
    * @return {@code true} if this channel has not been closed.
    */
    public boolean isOpen() {
        return !closed;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public void close() {
        // The flags are set at once so other threads see the channel as closed. The socket itself
        // is closed later by the selector thread.
        closed = true;
        inputClosed = true;
        OUTBOUND_STATE_UPDATER.compareAndSet(this, 0, 1);
        networkContext.getSelector().request((selector) -> {
            if (LOG.isTraceEnabled()) {
                LOG.trace("doCloseSelector(): {} {}", hexHashCode(), socketChannel);
            }
            doClose();
        });
    }

    /**
    * Perform all of the processing required to mark the connection as finished.
    */
    @MultiplexerOnly
    private boolean doCloseSelector(DirectByteBufferPool directByteBufferPool) {
        // Same flag changes as close(), but any pending write buffer is released at once on this
        // thread, not by the selector task.
        closed = true;
        inputClosed = true;
        OUTBOUND_STATE_UPDATER.compareAndSet(this, 0, 1);
        networkContext.getSelector().request((selector) -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseSelector(): {} {}", hexHashCode(), socketChannel);
                }
                socketChannel.close();
            } catch (IOException ignore) {
                // A failed close is passed to DiffusionInterruptedException.ioException and not
                // rethrown, because the selector task has no caller to receive it.
                DiffusionInterruptedException.ioException(ignore);
            }
        });
        releaseRemainingBuffer(directByteBufferPool);
        return true;
    }

    /**
    * It may become necessary to indicate that the no more data is to be read
    * by calling shutdownInput() in the I/O layer.
    */
    @MultiplexerOnly
    protected void doCloseInbound() {
        inputClosed = true;
        networkContext.getSelector().request((selector) -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseInbound(): {} {}", hexHashCode(), socketChannel);
                }
                socketChannel.socket().shutdownInput();

            } catch (IOException ignore) {
                // If the input half cannot be shut down, the whole socket is closed instead.
                IOUtils.closeQuietly(socketChannel);
                DiffusionInterruptedException.ioException(ignore);
            }
        });
    }

    /**
    * It may become necessary to indicate that the no more data is to be sent
    * by calling shutdownOutput() in the I/O layer.
    */
    @MultiplexerOnly
    protected boolean doCloseOutbound(DirectByteBufferPool directByteBufferPool)
        throws IOException {

        // Set without a compare, because callers may have already moved the state to 1 through
        // markOutboundClosed.
        OUTBOUND_STATE_UPDATER.set(this, 1);
        networkContext.getSelector().request((selector) -> {
            try {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("doCloseOutbound(): {} {}", hexHashCode(), socketChannel);
                }
                socketChannel.socket().shutdownOutput();

            } catch (IOException ignore) {
                IOUtils.closeQuietly(socketChannel);
                DiffusionInterruptedException.ioException(ignore);
            }
        });

        // Pending output is discarded, not flushed, when the outbound side closes.
        releaseRemainingBuffer(directByteBufferPool);
        return true;
    }

    protected void doClose() {
        IOUtils.closeQuietly(socketChannel);
        releaseRemainingBuffer(directBufferPool());
    }

    private void releaseRemainingBuffer(DirectByteBufferPool pool) {
        ByteBuffer ob;
        // Swaps out the pending buffer, including a null one, so that exactly one caller owns and
        // releases any buffer.
        do {
            ob = remainingBuffer;
        } while (!casRemainingBuffer(ob, null));
        if (ob != null) {
            pool.release(ob);
        }
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public boolean isSecure() {
        // This implementation provides no SSL encryption.
        return false;
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(getClass().getSimpleName()).append('@').append(hexHashCode()).append('[')
        .append(socketChannel.isConnected() ? "connected" : "disconnected")
        .append(" local=").append(getLocalAddress());
        InetSocketAddress directRemoteAddress = getDirectRemoteAddress();
        if (proxiedRemoteAddress != null) {
            sb.append(" remote=").append(proxiedRemoteAddress)
            .append(" proxied via ").append(directRemoteAddress);
        } else {
            sb.append(" remote=").append(directRemoteAddress);
        }
        sb.append(']');

        return sb.toString();
    }

    private String hexHashCode() {
        return Integer.toHexString(socketChannel.hashCode());
    }

    /**
    * Get a copy of this NetworkChannel wrapping a different 'proxied' remote
    * address. The actual 'direct' remote address that can be imported from the
    * socketChannel still exists but gets overridden by the proxied one.
    *
    * @param sourceAddress the source address
    * @return the proxied NetworkChannel
    */
    public final NetworkChannel getProxiedChannel(InetSocketAddress sourceAddress) {
        // A new NetworkChannel is built from the same socket state, so it starts with no pending
        // buffer even if this channel has one.
        return new NetworkChannel(socketChannel, networkContext, sourceAddress);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public final void registerForRead() {
        networkContext.getSelector().registerForRead(socketChannel);
    }

    /**
    * Cancels the selector registration of the socket channel.
    */
    public void cancelRegistration() {
        networkContext.getSelector().cancel(socketChannel);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    @MultiplexerOnly
    public ByteBuffer bufferForWriting(DirectByteBufferPool directPool, int minimumCapacity) {
        return directPool.provide(minimumCapacity);
    }

    @Override
    public ByteBuffer bufferForReading(int minimumCapacity) {
        return directBufferPool().provide(minimumCapacity);
    }

    private boolean casRemainingBuffer(ByteBuffer expectedBuffer, ByteBuffer newBuffer) {
        return REMAINING_BUFFER.compareAndSet(this, expectedBuffer, newBuffer);
    }

    @MultiplexerOnly
    private void setRemainingBuffer(ByteBuffer newBuffer, DirectByteBufferPool directPool) {

        // lazySet is enough here because only the multiplexer thread stores a non-null remainder;
        // it must be null before this point.
        REMAINING_BUFFER.lazySet(this, newBuffer);

        // release immediately to avoid resource leaks
        if (!this.isOpen()) {
            releaseRemainingBuffer( directPool);
        }
    }

    /**
     * @return {@code true} if the channel has data for retry to the network.
     */
    protected boolean hasRemainingOutputData() {
        return this.remainingBuffer != null;
    }

    /**
     * Calculates the minimum number of bytes that a byte buffer must provide in order to be released back to a pool
     * after it has been used. The default is zero (i.e. all buffers are acceptable).
     *
     * @return minimum number of bytes or zero
     */
    @Override
    public int minimumReadBufferSize() {
        return 0;
    }

    /**
    * @return the local address of the socket, or {@code null} if it is not bound.
    */
    public final InetSocketAddress getLocalAddress() {
        // A port of -1 means the socket is not yet bound, so there is no local address to return.
        int localPort = socketChannel.socket().getLocalPort();
        if (localPort == -1) {
            return null;
        }
        return new InetSocketAddress(socketChannel.socket().getLocalAddress(),
            localPort);
    }

    /**
    * {@inheritDoc}
    */
    @Override
    public final InetSocketAddress getRemoteAddress() {

        if (proxiedRemoteAddress != null) {
            return proxiedRemoteAddress;
        }

        return getDirectRemoteAddress();
    }

    private InetSocketAddress getDirectRemoteAddress() {
        InetAddress remoteAddress = socketChannel.socket().getInetAddress();
        // A null address means the socket is not connected, and the method returns null.
        if (remoteAddress == null) {
            return null;
        }

        return new InetSocketAddress(remoteAddress,
            socketChannel.socket().getPort());
    }
}
