/*
 * Encodes a TopicDescendantEvent as the listener's conversation id, the topic path, and the
 * notification type byte produced by the base class. No specification is written, since these
 * events carry none. The only state is the injected conversation id serialiser.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicDescendantEvent}: conversation id, topic path, then the notification
 * type byte.
 */
@Immutable
@CommandSerialiser(spec = "topic-descendant-event", valueType = TopicDescendantEvent.class)
public final class TopicDescendantEventSerialiser extends AbstractNotificationEventSerialiser<TopicDescendantEvent> {

    /**
     * Shared by write and readUnchecked so that the conversation id is encoded and decoded
     * identically.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the conversation id serialiser
     */
    public TopicDescendantEventSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicDescendantEvent value) throws IOException {
        // The conversation id, path and type are written in this order, and readUnchecked reads
        // them back by position in the same order.
        theConversationIdSerialiser.write(out, value.getCid());
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // toByte writes the constant's ordinal. readType in the base class decodes it and throws
        // IOException for out-of-range values.
        EncodedDataCodec.writeByte(out, toByte(value.getEventType()));
    }

    @Override
    protected TopicDescendantEvent readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = theConversationIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        // cid and path are already consumed, so readType reads the final byte last, matching
        // write's order.
        return new TopicDescendantEvent(cid, path, readType(in));
    }
}
