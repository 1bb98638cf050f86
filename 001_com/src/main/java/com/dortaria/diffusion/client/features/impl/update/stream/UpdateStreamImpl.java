package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An update stream. It delegates every operation to its current state; the states replace
 * themselves through {@link #transition} as the replies of their requests arrive.
 *
 * @param <T> the value type
 */
@ThreadSafe
public final class UpdateStreamImpl<T> implements InternalUpdateStream<T> {

    private static final Logger LOG = LoggerFactory.getLogger(UpdateStreamImpl.class);

    @GuardedBy("this")
    private InternalUpdateStream<T> theState;

    /**
     * Constructor.
     *
     * @param initialState creates the first state, given this stream
     */
    public UpdateStreamImpl(Function<UpdateStreamImpl<T>, InternalUpdateStream<T>> initialState) {
        // The initial state is built before theState is assigned, so its constructor must not call
        // back into this stream.
        final InternalUpdateStream<T> state = initialState.apply(this);
        // Assigned under the lock so that the synchronized readers see the first state.
        synchronized (this) {
            theState = state;
        }
    }

    /**
     * Replaces the state, if it is still {@code from}. A state that has been replaced meanwhile
     * cannot replace its successor.
     *
     * @param from the state expected
     * @param to the next state
     * @return true if the state was replaced
     */
    synchronized boolean transition(InternalUpdateStream<T> from, InternalUpdateStream<T> to) {
        // Identity comparison: a late reply to a state that has been replaced cannot overwrite the
        // current state.
        if (theState != from) {
            return false;
        }
        LOG.trace("{} : {} -> {}", this, from, to);
        theState = to;
        return true;
    }

    @Override
    public synchronized CompletableFuture<TopicCreationResult> set(T value) {
        // Each state runs with this lock held; the states are not thread-safe and rely on it.
        return theState.set(value);
    }

    @Override
    public synchronized T get() {
        return theState.get();
    }

    @Override
    public synchronized CompletableFuture<TopicCreationResult> validate() {
        return theState.validate();
    }

    @Override
    public synchronized boolean onSetComplete(CreateUpdateStreamResponse response) {
        return theState.onSetComplete(response);
    }

    @Override
    public synchronized boolean onSetFailed(Throwable ex) {
        return theState.onSetFailed(ex);
    }

    @Override
    public synchronized boolean onValidateComplete(CreateUpdateStreamResponse response) {
        return theState.onValidateComplete(response);
    }

    @Override
    public synchronized boolean onValidateFailed(Throwable ex) {
        return theState.onValidateFailed(ex);
    }

    @Override
    public synchronized String toString() {
        return "UpdateStream[" + theState + ']';
    }
}
