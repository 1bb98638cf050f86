/*
 * Holds the id the server assigned to the stream and the last value set, and turns each set into a
 * request carrying either a delta or the full serialised value. Replies that fail are reported
 * back through the owning UpdateStreamImpl, which passes them to whatever state is current; if
 * that is still this one, it moves to InvalidSetStream when a value is held or InvalidUnsetStream
 * otherwise.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import net.jcip.annotations.NotThreadSafe;

/**
 * State of an update stream that exists at the server. Once it has a value, each set sends a
 * delta from the last value (or the value itself if deltas are not used). A failure makes the
 * stream invalid. Called only with the lock of the {@link UpdateStreamImpl} held.
 *
 * @param <T> the value type
 */
@NotThreadSafe
final class ActiveStream<T> implements InternalUpdateStream<T> {

    private final ServiceReference<UpdateStreamId, Void> theValidateService;
    private final ServiceReference<UpdateStreamRequest, Void> theSetService;
    private final ServiceReference<UpdateStreamRequest, Void> theUpdateService;
    private final DataType<T> theDataType;
    private final BiFunction<T, T, IBytes> theToDeltaOrValueBytes;
    private final UpdateStreamImpl<T> theStream;
    /**
     * The id from the creation reply; every set, update and validate request from this state names
     * it.
     */
    private final UpdateStreamId theStreamId;

    /**
     * False when the stream was created by a validation and nothing has been set since; while
     * false, theValue is the null passed in by AbstractNewStream and set sends the full value.
     */
    private boolean theHasValue;
    private T theValue;

    ActiveStream(
        ServiceReference<UpdateStreamId, Void> validateService,
        ServiceReference<UpdateStreamRequest, Void> setService,
        ServiceReference<UpdateStreamRequest, Void> updateService,
        DataType<T> dataType,
        BiFunction<T, T, IBytes> toDeltaOrValueBytes,
        UpdateStreamImpl<T> stream,
        UpdateStreamId streamId,
        boolean hasValue,
        T value) {

        theValidateService = validateService;
        theSetService = setService;
        theUpdateService = updateService;
        theDataType = dataType;
        theToDeltaOrValueBytes = toDeltaOrValueBytes;
        theStream = stream;
        theStreamId = streamId;
        theHasValue = hasValue;
        theValue = value;
    }

    @Override
    public CompletableFuture<TopicCreationResult> set(T value) {
        final CompletableFuture<Void> sent;
        // With a previous value the update service gets only the change: after set("a") and then
        // set("b"), the second call sends theToDeltaOrValueBytes.apply("a", "b"), while the first,
        // with no value held, sent the whole of "a" through the set service.
        if (theHasValue) {
            sent = theUpdateService.sendCommand(
                new UpdateStreamRequest(theStreamId, theToDeltaOrValueBytes.apply(theValue, value)));
        }
        else {
            sent = theSetService.sendCommand(
                new UpdateStreamRequest(theStreamId, (IBytes) theDataType.toBytes(value)));
        }
        // The value is recorded at once so that the next delta is computed from it.
        theHasValue = true;
        theValue = value;
        // The failure goes through the owning stream rather than straight to this object, so a
        // state that has already been replaced cannot act on it; the caller's future still fails
        // with the same exception, and a success always reports EXISTS.
        return sent
            .whenComplete((ignored, ex) -> {
                if (ex != null) {
                    theStream.onSetFailed(ex);
                }
            })
            .thenApply(ignored -> TopicCreationResult.EXISTS);
    }

    @Override
    public T get() {
        return theValue;
    }

    @Override
    public CompletableFuture<TopicCreationResult> validate() {
        // Sends only the stream id; a failure is routed like a failed set, and a success always
        // reports EXISTS.
        return theValidateService.sendCommand(theStreamId)
            .whenComplete((ignored, ex) -> {
                if (ex != null) {
                    theStream.onValidateFailed(ex);
                }
            })
            .thenApply(ignored -> TopicCreationResult.EXISTS);
    }

    @Override
    public boolean onSetComplete(CreateUpdateStreamResponse response) {
        // This state sent no creation request, so a creation reply is not expected and nothing
        // changes.
        return false;
    }

    @Override
    public boolean onSetFailed(Throwable ex) {
        // The transition names this state as the one expected, so it is refused if another state
        // has already taken over.
        return theStream.transition(this, invalid(ex));
    }

    @Override
    public boolean onValidateComplete(CreateUpdateStreamResponse response) {
        return false;
    }

    @Override
    public boolean onValidateFailed(Throwable ex) {
        return theStream.transition(this, invalid(ex));
    }

    private InternalUpdateStream<T> invalid(Throwable ex) {
        // The invalid state receives the last recorded value only when one was set.
        return theHasValue ? new InvalidSetStream<>(ex, theValue) : new InvalidUnsetStream<>(ex);
    }

    @Override
    public String toString() {
        // Appears in the trace message that UpdateStreamImpl logs on each transition.
        return "ActiveStream[id=" + theStreamId + ']';
    }
}
