package com.dortaria.diffusion.io.nio;

import net.jcip.annotations.NotThreadSafe;

/**
 * The attachment of a connection's selection key: the task that reads the connection and the
 * callback waiting for it to become writable. Only used on the selector thread.
 */
@NotThreadSafe
public final class KeyAttachment {

    private final InboundTask readTask;

    /**
     * Not volatile, because it is set and read only on the selector thread.
     */
    private SelectorOpCallback writeCallback;

    /**
     * Constructor.
     *
     * @param readTask the task that reads the connection
     */
    public KeyAttachment(InboundTask readTask) {
        this.readTask = readTask;
    }

    /**
     * @return the task that reads the connection
     */
    public InboundTask getReadTask() {
        return readTask;
    }

    /**
     * @param writeCallback the callback for when the connection becomes writable
     */
    public void setWriteCallback(SelectorOpCallback writeCallback) {
        this.writeCallback = writeCallback;
    }

    /**
     * @return the callback for when the connection becomes writable; a no-op if none was set
     */
    public SelectorOpCallback getWriteCallback() {
        // Returns a no-op rather than null, so the selector can call it before any write has
        // waited.
        final SelectorOpCallback callback = writeCallback;
        return callback == null ? () -> { } : callback;
    }

    @Override
    public String toString() {
        return "KeyAttachment[" + readTask + ']';
    }
}
