/*
 * Encodes and decodes a TopicNotificationSelection as the listener's conversation id followed by
 * the selector expression string. The id is delegated to an injected ConversationIdSerialiser and
 * the string to EncodedDataCodec. No flag is written, so selection and deselection share this same
 * layout.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicNotificationSelection}. Writes cid, selector, in that order.
 */
@Immutable
@CommandSerialiser(spec = "topic-notification-selection", valueType = TopicNotificationSelection.class)
public final class TopicNotificationSelectionSerialiser extends AbstractSerialiser<TopicNotificationSelection> {

    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the ConversationIdSerialiser
     */
    public TopicNotificationSelectionSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicNotificationSelection value) throws IOException {
        theConversationIdSerialiser.write(out, value.getCid());
        EncodedDataCodec.writeString(out, value.getSelector());
    }

    @Override
    protected TopicNotificationSelection readUnchecked(InputStream in) throws IOException {
        // Reads in the order write emits, id first and then selector; reordering these two reads
        // would misinterpret every stream that write produced.
        final ConversationId cid = theConversationIdSerialiser.read(in);
        final String selector = EncodedDataCodec.readString(in);
        return new TopicNotificationSelection(cid, selector);
    }
}
