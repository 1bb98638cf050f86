/*
 * Reads bytes from a network channel into a pooled buffer and passes them to the current read
 * handler, then acts on the control value the handler returns: keep a partial buffer and wait for
 * more, release it, switch handlers, or suspend until a future completes. One volatile slot holds
 * either a leftover buffer kept between runs or one of two empty marker buffers, one for a run in
 * progress and one for a close requested during a run. reserveBuffer claims the slot when run
 * starts, storeOrRelease puts a buffer back only if no close arrived in the meantime, and
 * releaseRemainder lets close free a stored buffer or mark a running one. Switching to a handler
 * with a different affinity key, or resuming after a suspension, reschedules this task on the
 * execution pool under that key.
 */
package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.ExecutionPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.InterruptedByTimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

@NotThreadSafe
@SuppressWarnings("Immutable")
public final class InboundTask implements Runnable {
    private static final Logger LOG = I18nLogger.getLogger(InboundTask.class);
    /**
     * Both markers are compared only by identity and are never read or written.
     */
    private static final ByteBuffer PROCESSING = ByteBuffer.allocate(0);
    private static final ByteBuffer CLOSING = ByteBuffer.allocate(0);
    /**
     * Null means there is nothing stored, so the next run takes a fresh buffer. A stored buffer is
     * in write mode when readRequired is true and already flipped for the handler when it is
     * false.
     */
    private volatile ByteBuffer remainder;
    private static final AtomicReferenceFieldUpdater<InboundTask, ByteBuffer> REMAINDER = AtomicReferenceFieldUpdater
        .newUpdater(InboundTask.class, ByteBuffer.class, "remainder");
    private volatile ReadChannelHandler handler;
    /**
     * Tells the next run whether to read from the channel first or hand the stored buffer straight
     * to the handler.
     */
    private volatile boolean readRequired;
    private final ExecutionPool inboundThreadPool;
    private final int bufferCapacity;

    public InboundTask(
        ExecutionPool inboundThreadPool,
        int bufferCapacity,
        ReadChannelHandler handler) {
        this(inboundThreadPool, bufferCapacity, handler, null);
    }

    /**
     * A non-null initial buffer counts as input that has already been read, so the first run skips
     * the channel read and processes it directly. It must therefore already be flipped.
     */
    InboundTask(
        ExecutionPool inboundThreadPool,
        int bufferCapacity,
        ReadChannelHandler handler,
        ByteBuffer initialBuffer) {

        this.inboundThreadPool = inboundThreadPool;
        this.bufferCapacity = bufferCapacity;
        this.handler = handler;
        remainder = initialBuffer;
        readRequired = initialBuffer == null;
    }

    @Override
    public void run() {
        // The handler is captured once here because handleInput may replace the field while this
        // run is still going.
        ReadChannelHandler firstHandler = handler;
        NetworkChannel channel = firstHandler.getChannel();
        ByteBuffer buffer = reserveBuffer(channel);
        boolean read = readRequired;
        // Reset before processing, so later runs read again unless a switch path below clears the
        // flag while storing unprocessed bytes.
        readRequired = true;

        LOG.trace(
            "'{}' entered, buffer={}, readRequired={}, channel={}",
            this,
            buffer,
            read,
            channel);

        if (read) {
            // Holds because handlePartial restores the limit to the capacity before storing a
            // buffer.
            assert buffer.limit() == buffer.capacity() : buffer;

            int result;

            try {
                result = channel.read(buffer);
            } catch (IOException e) {
                closeIfOpen(channel, firstHandler, e);
                release(buffer, channel);
                return;
            } catch (Throwable thr) {
                // Unexpected throwables close the channel directly instead of going through the
                // handler's error close.
                LOG.error("IO_NIO_UNABLE_TO_PROCESS_READ",this, thr);

                channel.close();
                release(buffer, channel);
                return;
            }

            if (result == -1) { // EOF?
                firstHandler.handleEOF();
                closeIfOpen(channel, firstHandler);
                release(buffer, channel);
                return;
            }

            if (result == 0) { // Nothing left to read?
                LOG.trace("'{}' read no bytes {}", this, buffer);

                // An empty buffer goes back to the pool. One that still holds partial data from an
                // earlier run is stored so those bytes survive until the next read event.
                if (buffer.position() == 0) {
                    release(buffer, channel);
                } else {
                    storeOrRelease(buffer, channel);
                }
                channel.registerForRead();
                return;
            }

            LOG.trace("'{}' after read {}", this, buffer);

            // Prepare buffer
            buffer.flip();
        }

        // Loops only while a handler switch keeps the same affinity key, so the new handler
        // consumes the rest of the same buffer on this thread. Every other outcome returns null.
        do {
            channel = handleInput(buffer, channel);
        } while (channel != null);
    }

    private NetworkChannel handleInput(ByteBuffer buffer, NetworkChannel channel) {
        // Once input is shut down, any bytes still in the buffer are discarded.
        if (channel.isInputShutdown()) {
            release(buffer, channel);
            return null; // done
        }

        ReadControlSource.ReadControl control;
        try {
            control = handler.handleInput(buffer);
        } catch (IOException e) {
            closeIfOpen(channel, handler, e);
            release(buffer, channel);
            return null;
        } catch (Throwable thr) {
            LOG.error("IO_NIO_UNABLE_TO_PROCESS_READ",this, thr);

            channel.close();
            release(buffer, channel);
            return null;
        }

        LOG.trace("'{}' returned {}, buffer={}", this, control, buffer);

        switch (control.getAction()) {
        case SWITCH_HANDLER:
            return handleSwitchHandler(buffer, control, channel);
        case SUSPENDED_SWITCH_HANDLER:
            return handleSuspendedSwitchHandler(buffer, control, channel);
        case PARTIAL:
            return handlePartial(buffer, channel);
        case COMPLETE:
            return handleComplete(buffer, channel);
        case SUSPENDED_COMPLETE:
            return handleSuspendComplete(buffer, control, channel);
        case COMPLETE_REVERSE:
            return handleCompleteReverse(channel, buffer);
        // CLOSE and any other action not listed end in a close.
        default:
            return handleClose(channel, buffer);
        }
    }

    private NetworkChannel handleSwitchHandler(
        ByteBuffer buffer,
        ReadControlSource.ReadControl control,
        NetworkChannel channel) {

        ReadChannelHandler nextHandler = control.getNextHandler();
        LOG.trace("nextHandler={}", nextHandler);

        Object previousKey = handler.inboundThreadAffinityKey();
        handler = nextHandler;

        // Check if we need to change affinity, and so pass control to EP
        Object affinityKey = nextHandler.inboundThreadAffinityKey();
        // Keys are compared by reference. A different key means the work must move to another
        // thread, so the remaining, already-flipped bytes are stored and the next run must not
        // read first.
        if (affinityKey != previousKey) {
            readRequired = false;
            storeOrRelease(buffer, channel);
            schedule(affinityKey);
            return null; // done
        }

        // The same buffer goes to the new handler from where the previous handler stopped.
        return nextHandler.getChannel();
    }

    private NetworkChannel handleSuspendedSwitchHandler(
        ByteBuffer buffer,
        ReadControlSource.ReadControl control,
        NetworkChannel channel) {

        // Leftover bytes are kept for whichever handler the resumed future supplies, and the next
        // run processes them without reading.
        if (buffer.hasRemaining()) {
            storeOrRelease(buffer, channel);
            readRequired = false;
        } else {
            release(buffer, channel);
        }

        control.resumeAction()
            .whenComplete((nextHandler, failed) -> {
                // Any result that is not a handler, including null when the future fails, is
                // treated as a cancellation and closes the task.
                if (nextHandler instanceof ReadChannelHandler) {
                    ReadChannelHandler rch = (ReadChannelHandler) nextHandler;
                    LOG.trace(
                        "'{}' handleSuspendedSwitchHandler resumed, next handler={}, remainder={}",
                        this,
                        nextHandler,
                        remainder);

                    // The handler is set before scheduling so the rescheduled run uses the new
                    // one.
                    handler = rch;
                    schedule(rch.inboundThreadAffinityKey());
                } else {
                    LOG.trace("'{}' handleSuspendedSwitchHandler cancelled", this);
                    close();
                }
            });

        return null; // done
    }

    private NetworkChannel handlePartial(ByteBuffer buffer, NetworkChannel channel) {
        // Keeps bytes 0 to position as pending data. If the free space is at or below the
        // channel's minimum read size, it doubles the buffer. For example, with capacity 1024,
        // position 1000 and minimum 64, the free space is 24, which is at most 64, so a 2048
        // buffer receives those 1000 bytes.
        if (buffer.capacity() - buffer.position() <= channel.minimumReadBufferSize()) {
            int newBufferSize = buffer.capacity() * 2;
            if (LOG.isWarnEnabled()) {
                LOG.warn("IO_NIO_MESSAGE_EXCEED_INPUT_BUFFER", newBufferSize, channel);
            }

            ByteBuffer largeBuffer = channel.bufferForReading(newBufferSize);

            buffer.flip();
            largeBuffer.put(buffer);

            // The old buffer goes straight back to the pool rather than through release, because
            // the slot must stay PROCESSING so the larger buffer can be stored in it.
            channel.directBufferPool().release(buffer);
            storeOrRelease(largeBuffer, channel);
        } else {
            // Reopening the limit puts the buffer back into write mode, so the next read appends
            // after the kept bytes.
            buffer.limit(buffer.capacity());
            storeOrRelease(buffer, channel);
        }

        channel.registerForRead();
        return null; // done
    }

    private NetworkChannel handleComplete(ByteBuffer buffer, NetworkChannel channel) {
        // Bytes the handler did not consume are only logged and then dropped with the buffer.
        warnIfRemaining(buffer);

        release(buffer, channel);
        channel.registerForRead();
        return null; // done
    }

    private NetworkChannel handleSuspendComplete(
        ByteBuffer buffer,
        ReadControlSource.ReadControl control,
        NetworkChannel channel) {

        warnIfRemaining(buffer);
        release(buffer, channel);

        // Read interest is registered again only after the resume future succeeds. A failed resume
        // closes the task instead.
        control.resumeAction()
            .whenComplete((complete, failed) -> {
                if (failed == null) {
                    // This uses the channel of whichever handler is current when the future
                    // completes.
                    handler.getChannel().registerForRead();
                } else {
                    LOG.trace("'{}' handleSuspendComplete cancelled", this);
                    close();
                }
            });
        return null; // done
    }

    private NetworkChannel handleClose(
        NetworkChannel channel,
        ByteBuffer buffer) {

        closeIfOpen(channel, handler);
        release(buffer, channel);
        return null; // done
    }

    private NetworkChannel handleCompleteReverse(NetworkChannel channel, ByteBuffer buffer) {
        release(buffer, channel);
        // Read interest is not registered again, so no further run follows from this path.
        handler = CompleteReverseReadChannelHandler.INSTANCE;
        return null; // done
    }

    private ByteBuffer reserveBuffer(NetworkChannel channel) {
        // getAndSet claims the slot for this run. A stored buffer is reused as it is, and
        // otherwise a fresh buffer of bufferCapacity is taken from the channel.
        ByteBuffer reserved = REMAINDER.getAndSet(this, PROCESSING);
        if (reserved == null) {
            return channel.bufferForReading(bufferCapacity);
        } else {
            assert reserved != PROCESSING && reserved != CLOSING : "PROCESSING";
            return reserved;
        }
    }

    private void closeIfOpen(NetworkChannel channel, ReadChannelHandler h, IOException e) {
        if (channel.isOpen()) {
            h.closeTaskOnError(e);
            LOG.trace("'{}' closed", this, e);
        }
    }

    private void closeIfOpen(NetworkChannel channel, ReadChannelHandler h) {
        if (channel.isOpen()) {
            h.closeTask();
            LOG.trace("'{}' closed", this);
        }
    }

    private void release(ByteBuffer buffer, NetworkChannel channel) {
        channel.directBufferPool().release(buffer);
        ByteBuffer r = remainder;
        // Clearing the slot after the buffer is freed also removes a CLOSING marker left by a
        // close that happened during the run.
        assert r == null || r == buffer || r == PROCESSING || r == CLOSING : r;
        REMAINDER.set(this, null);
    }

    private void storeOrRelease(ByteBuffer buffer, NetworkChannel channel) {
        // The buffer is stored only while the slot still holds PROCESSING. If close has swapped in
        // CLOSING, the buffer is freed here and the marker stays.
        if (!REMAINDER.compareAndSet(this, PROCESSING, buffer)) {
            channel.directBufferPool().release(buffer);
        }
    }

    private void warnIfRemaining(ByteBuffer buffer) {
        if (buffer.hasRemaining()) {
            LOG.debug("{}: {} left unprocessed bytes in buffer {}", this, handler, buffer);
        }
    }

    public void onConnectionTimeout() {
        ReadChannelHandler h = handler;
        // Only connection handlers with an open channel are closed, and the close carries a
        // timeout exception as the reason.
        if (h.isConnectionHandler() && h.getChannel().isOpen()) {
            close(new InterruptedByTimeoutException());
        }
    }

    void close() {
        ReadChannelHandler h = handler;
        closeIfOpen(h.getChannel(), h);
        releaseRemainder(h);
    }

    void close(IOException reason) {
        ReadChannelHandler h = handler;
        closeIfOpen(h.getChannel(), h, reason);
        releaseRemainder(h);
    }

    private void releaseRemainder(ReadChannelHandler h) {
        // Retries until one compare-and-set wins. Null and CLOSING need nothing. PROCESSING
        // becomes CLOSING so the running thread frees its own buffer when it tries to store it. A
        // stored buffer is taken out and freed here.
        for (;;) {
            ByteBuffer r = remainder;
            if (r == null || r == CLOSING) {
                break;
            } else if (r == PROCESSING) {
                if (REMAINDER.compareAndSet(this, r, CLOSING)) {
                    break;
                }
            } else {
                if (REMAINDER.compareAndSet(this, r, null)) {
                    release(r, h.getChannel());
                    break;
                }
            }
        }
    }

    void schedule() {
        assert handler.getChannel() != null :
            "InboundTask handler channel was null but selector was registered for read";
        // Uses the current handler's affinity key, so every run of a connection goes to the pool
        // under that handler's key.
        schedule(handler.inboundThreadAffinityKey());
    }

    private void schedule(Object affinityKey) {
        inboundThreadPool.execute(affinityKey, this);
    }

    @Override
    public String toString() {
        return String.format("%s@%x %s", getClass().getSimpleName(), hashCode(), handler);
    }
}
