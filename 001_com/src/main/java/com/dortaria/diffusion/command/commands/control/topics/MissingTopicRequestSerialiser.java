/*
 * Encodes a MissingTopicRequest as four consecutive fields: the conversation id taken from its
 * context, the selector string, the session property map and the list of server names.
 * readUnchecked reads them back in the same order and rebuilds the request with the decoded
 * conversation id as its context. The only state is the injected ConversationIdSerialiser.
 */
package com.dortaria.diffusion.command.commands.control.topics;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link MissingTopicRequest}. Writes context, selector, sessionProperties, servers, in that order.
 */
@Immutable
@CommandSerialiser(spec = "missing-topic-request", valueType = MissingTopicRequest.class)
public final class MissingTopicRequestSerialiser extends AbstractSerialiser<MissingTopicRequest> {

    /**
     * Used in both directions, so the context written by write is decoded the same way by
     * readUnchecked.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the ConversationIdSerialiser
     */
    public MissingTopicRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MissingTopicRequest value) throws IOException {
        // The conversation id is written first. Every later field depends on this write consuming
        // a fixed layout that readUnchecked's first read mirrors.
        theConversationIdSerialiser.write(out, value.getContext());
        EncodedDataCodec.writeString(out, value.getSelector());
        SerialisationUtils.writeStringMap(out, value.getSessionProperties());
        SerialisationUtils.writeStrings(out, value.getServers());
    }

    @Override
    protected MissingTopicRequest readUnchecked(InputStream in) throws IOException {
        // The reads follow write's order exactly: context, selector, properties, then servers.
        final ConversationId context = theConversationIdSerialiser.read(in);
        final String selector = EncodedDataCodec.readString(in);
        final Map<String, String> sessionProperties = SerialisationUtils.readStringMap(in);
        final List<String> servers = SerialisationUtils.readStrings(in);
        // The decoded conversation id becomes the new request's context through its constructor.
        return new MissingTopicRequest(context, selector, sessionProperties, servers);
    }
}
