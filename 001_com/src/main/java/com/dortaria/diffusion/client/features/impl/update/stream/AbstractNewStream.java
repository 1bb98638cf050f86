package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

/**
 * First state of an update stream: the server has no stream yet. The first set or validate
 * creates it; calls made while the creation is in flight wait for it and then go, in arrival
 * order, to the next state. Called only with the lock of the {@link UpdateStreamImpl} held.
 *
 * @param <T> the value type
 */
@NotThreadSafe
abstract class AbstractNewStream<T> implements InternalUpdateStream<T> {

    private final ServiceReference<UpdateStreamId, Void> theValidateService;
    private final ServiceReference<UpdateStreamRequest, Void> theSetService;
    private final ServiceReference<UpdateStreamRequest, Void> theUpdateService;
    private final DataType<T> theDataType;
    private final BiFunction<T, T, IBytes> theToDeltaOrValueBytes;
    private final UpdateStreamImpl<T> theStream;

    /**
     * The creation in flight, or null before the first call.
     */
    private CompletableFuture<TopicCreationResult> theCreation;

    /**
     * The value sent with the creation; unset if the creation is a validation.
     */
    private T thePendingValue;
    /**
     * Set only by set() and never cleared; a validation leaves it false, so the next state starts
     * without a value.
     */
    private boolean theHasPendingValue;

    /**
     * Completed, in arrival order, to run the calls made while the creation is in flight.
     */
    private final List<CompletableFuture<Void>> theWaitingCalls = new ArrayList<>();

    AbstractNewStream(
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        DataType<T> dataType,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        UpdateStreamImpl<T> stream) {

        theValidateService = validateService;
        theSetService = setService;
        theUpdateService = updateService;
        theDataType = dataType;
        theToDeltaOrValueBytes = toDeltaOrValueBytes;
        theStream = stream;
    }

    /**
     * Sends the request that creates the stream and sets its first value.
     *
     * @param value the serialised value
     * @return a future that completes with the reply and the topic creation result
     */
    abstract CompletableFuture<Created> createAndSet(IBytes value);

    /**
     * Sends the request that creates the stream without a value.
     *
     * @return a future that completes with the reply and the topic creation result
     */
    abstract CompletableFuture<Created> create();

    @Override
    public final CompletableFuture<TopicCreationResult> set(T value) {
        // Once a creation has been started, complete or not, later calls send nothing themselves;
        // they queue and run on the next state.
        if (theCreation != null) {
            // Re-dispatched through the stream, not this object, so the call reaches whichever
            // state has replaced this one.
            return afterCreation(() -> theStream.set(value));
        }
        // Kept so that get() returns it during the creation and the active state can compute its
        // first delta from it.
        thePendingValue = value;
        theHasPendingValue = true;
        theCreation = createAndSet((IBytes) theDataType.toBytes(value))
            .whenComplete((created, ex) -> {
                if (ex == null) {
                    theStream.onSetComplete(created.theResponse);
                }
                else {
                    theStream.onSetFailed(ex);
                }
            })
            .thenApply(created -> created.theResult);
        return theCreation;
    }

    @Override
    public final CompletableFuture<TopicCreationResult> validate() {
        if (theCreation != null) {
            return afterCreation(theStream::validate);
        }
        // No pending value is recorded, so the active state that follows starts without a value.
        theCreation = create()
            .whenComplete((created, ex) -> {
                if (ex == null) {
                    theStream.onValidateComplete(created.theResponse);
                }
                else {
                    theStream.onValidateFailed(ex);
                }
            })
            .thenApply(created -> created.theResult);
        return theCreation;
    }

    /**
     * Runs an operation on the stream once the creation in flight has completed, successfully or
     * not, so that it reaches the state that follows this one.
     */
    private CompletableFuture<TopicCreationResult> afterCreation(
        Supplier<CompletableFuture<TopicCreationResult>> operation) {
        // Completed only by runWaitingCalls and never exceptionally, so the queued operation
        // always runs, even after a failed creation; it then runs on the invalid state.
        final CompletableFuture<Void> turn = new CompletableFuture<>();
        theWaitingCalls.add(turn);
        return turn.thenCompose(ignored -> operation.get());
    }

    /**
     * Runs the waiting calls in arrival order on the state that follows this one, still under the
     * stream's lock, so that no later call gets ahead of them.
     */
    private boolean runWaitingCalls(boolean transitioned) {
        // Completing a turn runs its operation at once in this thread, which still holds the
        // stream's lock, so the calls reach the new state in arrival order.
        theWaitingCalls.forEach(turn -> turn.complete(null));
        // Each turn is completed once; later calls go straight to the new state, not to this list.
        theWaitingCalls.clear();
        return transitioned;
    }

    @Override
    public final T get() {
        // Null both before any set and after a validation-only creation.
        return theHasPendingValue ? thePendingValue : null;
    }

    @Override
    public final boolean onSetComplete(CreateUpdateStreamResponse response) {
        // The waiting calls run even if the transition did not happen, so none is left waiting
        // forever.
        return runWaitingCalls(theStream.transition(this, activeStream(response, true)));
    }

    @Override
    public final boolean onSetFailed(Throwable ex) {
        return runWaitingCalls(theStream.transition(this, new InvalidUnsetStream<>(ex)));
    }

    @Override
    public final boolean onValidateComplete(CreateUpdateStreamResponse response) {
        return runWaitingCalls(theStream.transition(this, activeStream(response, false)));
    }

    @Override
    public final boolean onValidateFailed(Throwable ex) {
        return runWaitingCalls(theStream.transition(this, new InvalidUnsetStream<>(ex)));
    }

    /**
     * With hasValue false the active state sends its first set through the set service rather than
     * as a delta.
     */
    private ActiveStream<T> activeStream(CreateUpdateStreamResponse response, boolean hasValue) {
        return new ActiveStream<>(
            theValidateService,
            theSetService,
            theUpdateService,
            theDataType,
            theToDeltaOrValueBytes,
            theStream,
            response.getStreamId(),
            hasValue,
            hasValue ? thePendingValue : null);
    }

    /**
     * The outcome of a creation request.
     */
    static final class Created {
        /**
         * The reply goes to the state transition; only the result is passed back to the caller.
         */
        private final CreateUpdateStreamResponse theResponse;
        private final TopicCreationResult theResult;

        Created(CreateUpdateStreamResponse response, TopicCreationResult result) {
            theResponse = response;
            theResult = result;
        }
    }
}
