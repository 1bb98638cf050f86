/*
 * Exercises the conversation set built by its factory. A handler registered with newConversation
 * receives each response until it returns true, throws, or the conversation is discarded; after
 * that the id is unknown. respond on an unknown id throws NoSuchConversationException, while
 * respondIfPresent and discard ignore it. discardAll also ends conversations opened after it, and
 * a discard raised during a response reaches the handler only after onResponse returns.
 */
package com.dortaria.diffusion.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The conversation rules of {@link ConversationSetImpl}: responding, discarding, one-way ids and
 * unknown conversations.
 */
class ConversationSetImplTest {

    /**
     * JUnit creates a new test instance for each method, so each case starts with an empty set.
     */
    private final ConversationSet conversations =
        new ConversationSetFactoryImpl().newConversationSet(new ConversationIdGenerator());

    /**
     * Records the calls; completes the conversation on the response "last".
     */
    private static final class Recorder implements ResponseHandler {
        private final List<Object> responses = new ArrayList<>();
        private final List<Throwable> discards = new ArrayList<>();

        /**
         * Returning true for "last" is what ends the conversation in these cases; any other
         * response keeps it open.
         */
        @Override
        public boolean onResponse(ConversationId id, Object response) {
            responses.add(response);
            return "last".equals(response);
        }

        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
            discards.add(reason);
        }
    }

    @Test
    void respondKeepsTheConversationOpenUntilTheHandlerCompletesIt() throws Exception {
        final Recorder handler = new Recorder();
        final ConversationId cid = conversations.newConversation(handler);

        conversations.respond(cid, "first");
        conversations.respond(cid, "last");

        assertEquals(List.of("first", "last"), handler.responses);
        // Once onResponse has returned true the conversation is gone: respond now throws, while
        // respondIfPresent and discard on it do nothing and call no handler method.
        assertEquals(0, conversations.estimatedSize());
        assertThrows(NoSuchConversationException.class, () -> conversations.respond(cid, "late"));
        conversations.respondIfPresent(cid, "ignored");
        conversations.discard(cid, new Exception());
        assertEquals(List.of("first", "last"), handler.responses);
        assertTrue(handler.discards.isEmpty());
    }

    @Test
    void unknownConversationIsRejectedByRespondOnly() {
        // An id this set never issued; only respond complains about it.
        final ConversationId unknown = new ConversationId(42);

        assertThrows(NoSuchConversationException.class, () -> conversations.respond(unknown, "x"));
        conversations.respondIfPresent(unknown, "x");
        conversations.discard(unknown, new Exception());
        assertEquals(0, conversations.estimatedSize());
    }

    @Test
    void discardNotifiesOnceAndEndsTheConversation() {
        final Recorder handler = new Recorder();
        final ConversationId cid = conversations.newConversation(handler);
        final Exception reason = new Exception("gone");

        conversations.discard(cid, reason);
        // The second discard finds no conversation, so the handler sees only the first reason, as
        // the same instance.
        conversations.discard(cid, new Exception("again"));

        assertEquals(List.of(reason), handler.discards);
        assertThrows(NoSuchConversationException.class, () -> conversations.respond(cid, "x"));
    }

    @Test
    void discardAllEndsOpenAndLaterConversations() {
        final Recorder open = new Recorder();
        conversations.newConversation(open);
        final Exception reason = new Exception("closed");

        conversations.discardAll(reason);
        // The second discardAll is ignored. A conversation opened afterwards is discarded at once
        // with the first reason, so the set stays empty.
        conversations.discardAll(new Exception("ignored"));
        final Recorder later = new Recorder();
        conversations.newConversation(later);

        assertEquals(List.of(reason), open.discards);
        assertEquals(List.of(reason), later.discards);
        assertEquals(0, conversations.estimatedSize());
    }

    @Test
    void discardDuringAResponseIsDeliveredAfterIt() throws Exception {
        final List<String> calls = new ArrayList<>();
        final ConversationId cid = conversations.newConversation(new ResponseHandler() {
            @Override
            public boolean onResponse(ConversationId id, Object response) {
                calls.add("response");
                // Discarding from inside onResponse does not call onDiscard re-entrantly; the
                // discard is held and delivered after onResponse returns, even though it returned
                // false.
                conversations.discard(id, new Exception());
                calls.add("after discard");
                return false;
            }

            @Override
            public void onDiscard(ConversationId id, Throwable reason) {
                calls.add("discard");
            }
        });

        conversations.respond(cid, "x");

        // The order shows that the handler finished its response before the discard arrived, and
        // that the conversation then ended.
        assertEquals(List.of("response", "after discard", "discard"), calls);
        assertThrows(NoSuchConversationException.class, () -> conversations.respond(cid, "y"));
    }

    @Test
    void aThrowingHandlerEndsTheConversation() {
        final IllegalStateException failure = new IllegalStateException();
        // The typed handler is given String.class, so the string response reaches onTypedResponse.
        final ConversationId cid = conversations.newConversation(new AbstractResponseHandler<String>(String.class) {
            @Override
            public boolean onTypedResponse(ConversationId id, String response) {
                throw failure;
            }

            @Override
            public void onDiscard(ConversationId id, Throwable reason) {
            }
        });

        // The handler's exception leaves respond unchanged, as the same instance, and the
        // conversation is removed, so the next respond reports no such conversation.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> conversations.respond(cid, "x")));
        assertThrows(NoSuchConversationException.class, () -> conversations.respond(cid, "y"));
    }

    @Test
    void generatedIdsAreUniqueAndNeverOneWay() throws IOException {
        final Set<ConversationId> ids = new HashSet<>();
        // A hundred new conversations must get distinct ids, none equal to the one-way id.
        for (int i = 0; i < 100; i++) {
            final ConversationId cid = conversations.newConversation(new Recorder());
            assertNotEquals(ConversationId.ONEWAY_CID, cid);
            assertTrue(ids.add(cid));
        }

        final ConversationIdSerialiser serialiser = new ConversationIdSerialiser();
        // The serialiser must round trip the one-way id and other values, including a negative
        // one; the one-way id itself holds 0.
        for (ConversationId cid : List.of(ConversationId.ONEWAY_CID, new ConversationId(300), new ConversationId(-1L))) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            serialiser.write(out, cid);
            assertEquals(cid, serialiser.read(new ByteArrayInputStream(out.toByteArray())));
        }
        assertEquals(0L, ConversationId.ONEWAY_CID.getId());
    }
}
