/*
 * Implements an internal update stream that became invalid while holding no value. get throws
 * IllegalStateException, set and validate return futures failing with an
 * InvalidUpdateStreamException around the constructor's cause, and each callback returns true and
 * does nothing.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;

/**
 * {@link InternalUpdateStream} that does nothing. Created when an update stream
 * is in an invalid state.
 */
@Immutable
/*package*/ final class InvalidUnsetStream<T> implements InternalUpdateStream<T> {
    private final CompletableFuture<TopicCreationResult> result = new CompletableFuture<> ();

    InvalidUnsetStream(Throwable e) {
        result.completeExceptionally(new InvalidUpdateStreamException(e));
    }

    @Override
    public T get() {
        // There is no captured value to return, so reading fails at once instead of yielding null.
        throw new IllegalStateException();
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        return result.thenApply(Functions.<TopicCreationResult> identity());
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        return true;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        return true;
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        // Unlike validate in InvalidSetStream, this returns a dependent future, so callers never
        // receive the stored future itself.
        return result.thenApply(Functions.<TopicCreationResult> identity());
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        return true;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        return true;
    }
}
