package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * Base class for clients of a {@link Multiplexer}. A client is registered with the
 * {@link MultiplexerState} on the multiplexer thread, which gives it an identity, and is queued
 * for {@link #process processing} when it has work to do. Construction queues the registration
 * event, so the client is registered before any event queued after it is constructed; once
 * {@link #unregister unregistered} it stays so.
 *
 * @param <T> the type of the multiplexer
 */
@NotThreadSafe
public abstract class BaseMultiplexerClient<T extends Multiplexer> implements MultiplexerClientState {

    /**
     * The identity of a client that has been unregistered, so is never registered again.
     */
    private static final int UNREGISTERED = -2;

    private final T multiplexer;

    /**
     * The identity given by the multiplexer state, -1 before registration and
     * {@link #UNREGISTERED} after.
     */
    @MultiplexerOnly
    private int identity = -1;

    /**
     * Whether the client is in the processing queue.
     */
    @MultiplexerOnly
    private boolean queued;

    /**
     * Constructor.
     *
     * @param multiplexer the multiplexer
     */
    protected BaseMultiplexerClient(T multiplexer) {
        this.multiplexer = multiplexer;
        // By the Multiplexer contract, on the multiplexer thread this runs at once, before
        // subclass constructors finish.
        enqueueEvent(this::register);
    }

    /**
     * @return the multiplexer
     */
    public final T getMultiplexer() {
        return multiplexer;
    }

    /**
     * Queue an event to the multiplexer.
     *
     * @param event the event
     */
    public final void enqueueEvent(MultiplexerEvent<MultiplexerState> event) {
        multiplexer.enqueueEvent(event);
    }

    @Override
    @MultiplexerOnly
    public final int getIdentity() {
        // UNREGISTERED (-2) is reported as -1, so callers see only an identity or -1.
        return identity < 0 ? -1 : identity;
    }

    /**
     * @return true if registered with the multiplexer state
     */
    @MultiplexerOnly
    public final boolean isRegistered() {
        // Both -1 and UNREGISTERED are negative, so this is false before registration and after
        // unregistration.
        return identity >= 0;
    }

    /**
     * Register with the multiplexer state, if not already registered or unregistered.
     *
     * @param multiplexerState the multiplexer state
     */
    @MultiplexerOnly
    private void register(MultiplexerState multiplexerState) {
        // Only -1 registers. A second call does nothing, and an unregistered client never comes
        // back.
        if (identity == -1) {
            identity = multiplexerState.register(this);
        }
    }

    /**
     * Unregister from the multiplexer state, if registered, then call {@link #doUnregister}.
     *
     * @param multiplexerState the multiplexer state
     */
    @MultiplexerOnly
    public final void unregister(MultiplexerState multiplexerState) {
        if (identity >= 0) {
            multiplexerState.unregister(identity);
            // Set before doUnregister, so a repeated unregister, even from within doUnregister,
            // does nothing.
            identity = UNREGISTERED;
            doUnregister(multiplexerState);
        }
    }

    /**
     * Unregister from the multiplexer state on the multiplexer thread.
     */
    public final void unregister() {
        // Resolves to the one-argument overload, which matches MultiplexerEvent.
        enqueueEvent(this::unregister);
    }

    /**
     * Called on unregistration to release the client's resources.
     *
     * @param multiplexerState the multiplexer state
     */
    @MultiplexerOnly
    protected void doUnregister(MultiplexerState multiplexerState) {
    }

    @Override
    @MultiplexerOnly
    public final boolean markForProcessing() {
        // A client already queued is not added again, so it is in the processing queue at most
        // once.
        if (queued) {
            return false;
        }
        queued = true;
        return true;
    }

    @Override
    @MultiplexerOnly
    public final boolean requiresProcessing() {
        // Cleared before the registration check, so an unregistered client taken from the queue
        // does not stay marked.
        queued = false;
        return isRegistered();
    }

    /**
     * Add the client's details to a diagnostic record.
     *
     * @param record the record
     */
    @MultiplexerOnly
    public void diagnosticReport(Record<SessionFields> record) {
        // The raw value is recorded, so UNREGISTERED (-2) shows apart from -1.
        record.set(SessionFields.IDENTITY, identity);
        record.set(SessionFields.QUEUED_FOR_PROCESSING, queued);
    }
}
