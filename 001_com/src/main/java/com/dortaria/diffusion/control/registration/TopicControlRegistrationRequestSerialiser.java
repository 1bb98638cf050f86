/*
 * Encodes a topic control registration request by delegating to two injected serialisers: the
 * parameters first, then the conversation id. No bytes of its own go between or around them, so
 * reading must take the same two parts in the same order to stay aligned with the stream.
 */
package com.dortaria.diffusion.control.registration;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link TopicControlRegistrationRequest}. Writes parameters, conversationId, in that order.
 */
@Immutable
@CommandSerialiser(spec = "topic-control-registration-request", valueType = TopicControlRegistrationRequest.class)
public final class TopicControlRegistrationRequestSerialiser extends AbstractSerialiser<TopicControlRegistrationRequest> {

    private final TopicControlRegistrationParametersSerialiser theTopicControlRegistrationParametersSerialiser;
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param topicControlRegistrationParametersSerialiser the TopicControlRegistrationParametersSerialiser
     * @param conversationIdSerialiser the ConversationIdSerialiser
     */
    public TopicControlRegistrationRequestSerialiser(TopicControlRegistrationParametersSerialiser topicControlRegistrationParametersSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
        // The delegates are stored as given; a null one makes every later read or write fail with
        // NullPointerException.
        theTopicControlRegistrationParametersSerialiser = topicControlRegistrationParametersSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, TopicControlRegistrationRequest value) throws IOException {
        // Parameters go first; swapping these calls without also changing readUnchecked would make
        // the reader treat conversation id bytes as a service id.
        theTopicControlRegistrationParametersSerialiser.write(out, value.getParameters());
        theConversationIdSerialiser.write(out, value.getConversationId());
    }

    @Override
    protected TopicControlRegistrationRequest readUnchecked(InputStream in) throws IOException {
        // An unknown service id surfaces here as an IOException, and the conversation id is then
        // never read.
        final TopicControlRegistrationParameters parameters = theTopicControlRegistrationParametersSerialiser.read(in);
        final ConversationId conversationId = theConversationIdSerialiser.read(in);
        return new TopicControlRegistrationRequest(parameters, conversationId);
    }
}
