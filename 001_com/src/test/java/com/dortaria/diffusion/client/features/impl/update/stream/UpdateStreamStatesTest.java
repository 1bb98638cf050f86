/*
 * Drives an UpdateStreamImpl over recording fake services to check how it moves between states.
 * The first set creates the stream through the create-and-set service, and later sets send deltas
 * against the stream id that the creation returned. A failed update leaves the stream invalid, so
 * later calls fail without sending anything. Every fake reply is an already completed future
 * except one that never completes, so the recorded commands can be read as soon as each get
 * returns.
 */
package com.dortaria.diffusion.client.features.impl.update.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.client.features.InvalidUpdateStreamException;
import com.dortaria.diffusion.client.features.TopicCreationResult;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.UpdateStream;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.DataTypesImpl;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamAndSetRequest;
import com.dortaria.diffusion.topics.update.update.stream.CreateUpdateStreamResponse;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamId;
import com.dortaria.diffusion.topics.update.update.stream.UpdateStreamRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * The states an update stream goes through, from creation to invalidation.
 */
class UpdateStreamStatesTest {

    /**
     * The stream id carried by the creation reply; the delta test checks that later deltas are
     * addressed to this same id.
     */
    private static final UpdateStreamId ID = new UpdateStreamId(0, 1L, 1L);

    /**
     * A constraint whose and returns the other operand and whose or returns itself; it is handed
     * to the stream as its constraint.
     */
    private static final UpdateConstraint UNCONSTRAINED = new UpdateConstraint() {
        @Override
        public UpdateConstraint and(UpdateConstraint other) {
            return other;
        }

        @Override
        public UpdateConstraint or(UpdateConstraint other) {
            return this;
        }
    };

    private final DataTypes dataTypes = new DataTypesImpl();
    /**
     * Replies to every create-and-set with a completed response carrying ID, which is how the
     * stream gets the id it later uses for deltas.
     */
    private final Recorder<CreateUpdateStreamAndSetRequest, CreateUpdateStreamResponse> createAndSet =
        new Recorder<>(r -> CompletableFuture.completedFuture(new CreateUpdateStreamResponse(ID)));
    private final Recorder<UpdateStreamRequest, Void> set = new Recorder<>(r -> CompletableFuture.completedFuture(null));
    private final Recorder<UpdateStreamRequest, Void> delta = new Recorder<>(r -> CompletableFuture.completedFuture(null));
    /**
     * Fails each delta with an IllegalStateException while still recording it, so the failing case
     * can count how many deltas were actually sent.
     */
    private final Recorder<UpdateStreamRequest, Void> failingDelta = new Recorder<>(r -> {
        final CompletableFuture<Void> result = new CompletableFuture<>();
        result.completeExceptionally(new IllegalStateException("lost"));
        return result;
    });

    /**
     * Builds a stream whose delta function writes the text "old->new" instead of a real diff, so a
     * recorded delta shows which two values it was computed from. The factory is given the stream
     * itself, and a new NewStream is its starting state; only the delta service differs between
     * the two cases.
     */
    private UpdateStream<String> build(Recorder<UpdateStreamRequest, Void> deltaService) {
        final DataType<String> dataType = dataTypes.string();
        return new UpdateStreamImpl<>(stream -> new NewStream<>(
            new Recorder<>(r -> new CompletableFuture<>()),
            createAndSet,
            new Recorder<>(r -> CompletableFuture.completedFuture(null)),
            set,
            deltaService,
            "a/b",
            TopicType.STRING,
            dataType,
            UNCONSTRAINED,
            (oldValue, newValue) -> IBytes.toIBytes(dataType.toBytes(oldValue + "->" + newValue)),
            stream));
    }

    @Test
    void firstSetCreatesTheStreamAndLaterSetsSendDeltas() throws Exception {
        final UpdateStream<String> stream = build(delta);

        // The first set goes to createAndSet; the second, sent as a delta, must still report
        // EXISTS, and so must validate, without a second creation being sent.
        assertEquals(TopicCreationResult.EXISTS, stream.set("hello").get());
        assertEquals(TopicCreationResult.EXISTS, stream.set("hello world").get());
        assertEquals(TopicCreationResult.EXISTS, stream.validate().get());

        assertEquals(1, createAndSet.requests.size());
        assertEquals("a/b", createAndSet.requests.get(0).getPath());
        assertEquals(1, delta.requests.size());
        assertEquals(ID, delta.requests.get(0).getStreamId());
        // Reading the delta bytes back as a string gives "hello->hello world", which shows the
        // delta was computed from the previous value and the new one.
        assertEquals("hello->hello world", dataTypes.string().readValue(delta.requests.get(0).getBytes()));
        // No full-value set was sent: once the stream exists, a changed value goes out only as a
        // delta.
        assertTrue(set.requests.isEmpty());
        assertEquals("hello world", stream.get());
    }

    @Test
    void aFailedUpdateInvalidatesTheStream() throws Exception {
        final UpdateStream<String> stream = build(failingDelta);
        stream.set("one").get();

        // The delta for "two" fails, and that failure reaches the caller wrapped in an
        // ExecutionException.
        assertThrows(ExecutionException.class, () -> stream.set("two").get());

        // After that failure the stream is invalid: the next set fails with
        // InvalidUpdateStreamException and sends no command, so failingDelta still holds one
        // request.
        final ExecutionException invalid = assertThrows(ExecutionException.class, () -> stream.set("three").get());
        assertInstanceOf(InvalidUpdateStreamException.class, invalid.getCause());
        assertEquals(1, failingDelta.requests.size());
        // get returns "two" even though its update failed, so the stream keeps the last value it
        // was given.
        assertEquals("two", stream.get());
    }

    /**
     * Records the commands sent and replies with a canned future.
     */
    private static final class Recorder<C, R> implements ServiceReference<C, R> {
        /**
         * Commands in the order they were sent. A plain list is enough here because the replies
         * are completed futures, so any callbacks run on the caller's thread.
         */
        private final List<C> requests = new ArrayList<>();
        private final Function<C, CompletableFuture<R>> reply;

        Recorder(Function<C, CompletableFuture<R>> reply) {
            this.reply = reply;
        }

        @Override
        public CompletableFuture<R> sendCommand(C command) {
            requests.add(command);
            return reply.apply(command);
        }

        @Override
        public void sendCommand(C command, ReferenceCallback<R> callback) {
            // The callback form goes through the future form, so both forms record the command. A
            // callback runs only once the reply future completes, which for the never-completing
            // reply is never.
            sendCommand(command).whenComplete((r, ex) -> {
                if (ex == null) {
                    callback.onResponse(r);
                }
                else {
                    callback.onFailure(ex);
                }
            });
        }
    }
}
