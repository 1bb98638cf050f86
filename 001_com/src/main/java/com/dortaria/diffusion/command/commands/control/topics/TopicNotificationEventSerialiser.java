/*
 * Encodes and decodes a TopicNotificationEvent as four fields in a fixed order: the listener's
 * conversation id, the topic path string, one byte for the notification type, and then the topic
 * specification. The two injected serialisers handle the id and the specification. The inherited
 * toByte and readType convert the notification type to and from its byte. Reading must take the
 * fields in exactly the order write emits them.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.topics.details.Protocol14TopicSpecificationSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicNotificationEvent}: conversation id, topic path, notification type
 * byte, then the topic specification.
 */
@Immutable
@CommandSerialiser(spec = "topic-notification-event", valueType = TopicNotificationEvent.class)
public final class TopicNotificationEventSerialiser extends AbstractNotificationEventSerialiser<TopicNotificationEvent> {

    private final ConversationIdSerialiser theConversationIdSerialiser;
    private final Protocol14TopicSpecificationSerialiser theSpecificationSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the conversation id serialiser
     * @param specificationSerialiser the topic specification serialiser
     */
    public TopicNotificationEventSerialiser(
        ConversationIdSerialiser conversationIdSerialiser,
        Protocol14TopicSpecificationSerialiser specificationSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
        theSpecificationSerialiser = specificationSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicNotificationEvent value) throws IOException {
        theConversationIdSerialiser.write(out, value.getCid());
        EncodedDataCodec.writeString(out, value.getTopicPath());
        // The notification type goes out as the single byte produced by the inherited toByte, and
        // readType in readUnchecked reads it back.
        EncodedDataCodec.writeByte(out, toByte(value.getEventType()));
        theSpecificationSerialiser.write(out, value.getTopicSpecification());
    }

    @Override
    protected TopicNotificationEvent readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = theConversationIdSerialiser.read(in);
        final String path = EncodedDataCodec.readString(in);
        // Java evaluates constructor arguments left to right, so the type byte is read before the
        // specification, which matches the write order; swapping the last two arguments would
        // misread any stream produced by write.
        return new TopicNotificationEvent(cid, path, readType(in), theSpecificationSerialiser.read(in));
    }
}
