/*
 * Implements an internal update stream that has become invalid but still holds its last value. get
 * returns the value captured at construction, set and validate return futures that fail with an
 * InvalidUpdateStreamException wrapping the given cause, and every callback returns true and does
 * nothing.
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
/*package*/ final class InvalidSetStream<T> implements InternalUpdateStream<T> {

    /**
     * Completed exceptionally once, in the constructor, and never changed afterwards, so every
     * caller sees the same failure.
     */
    private final CompletableFuture<TopicCreationResult> result =
            new CompletableFuture<> ();

    private final T currentValue;

    InvalidSetStream(Throwable e, T currentValue) {
        result.completeExceptionally(
                new InvalidUpdateStreamException(e));
        this.currentValue = currentValue;
    }

    @Override
    public T get() {
        return currentValue;
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        // thenApply with identity gives each caller a new dependent future, which fails with a
        // CompletionException wrapping the stored exception; validate instead returns the stored
        // future itself.
        return result.thenApply(Functions.<TopicCreationResult>identity());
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
        return result;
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
