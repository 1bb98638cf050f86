/*
 * Encodes a request receiver registration request by writing the parameters through the parameters
 * serialiser and then the conversation id through its serialiser. Reading calls the same two
 * serialisers in the same order and builds a new request from the results. Its only state is the
 * two serialisers passed to the constructor.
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
 * Serialiser for {@link MessageReceiverControlRegistrationRequest}. Writes parameters, conversationId, in that order.
 */
@Immutable
@CommandSerialiser(spec = "message-receiver-control-registration-request", valueType = MessageReceiverControlRegistrationRequest.class)
public final class MessageReceiverControlRegistrationRequestSerialiser extends AbstractSerialiser<MessageReceiverControlRegistrationRequest> {

    /**
     * Writes and reads the service id, group name, message path and session property list that
     * open each encoded request.
     */
    private final MessageReceiverControlRegistrationParametersSerialiser theMessageReceiverControlRegistrationParametersSerialiser;
    /**
     * Handles the conversation id that follows the parameters.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param messageReceiverControlRegistrationParametersSerialiser the MessageReceiverControlRegistrationParametersSerialiser
     * @param conversationIdSerialiser the ConversationIdSerialiser
     */
    public MessageReceiverControlRegistrationRequestSerialiser(MessageReceiverControlRegistrationParametersSerialiser messageReceiverControlRegistrationParametersSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
        // Neither serialiser is checked for null; a null one fails on first use.
        theMessageReceiverControlRegistrationParametersSerialiser = messageReceiverControlRegistrationParametersSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, MessageReceiverControlRegistrationRequest value) throws IOException {
        theMessageReceiverControlRegistrationParametersSerialiser.write(out, value.getParameters());
        theConversationIdSerialiser.write(out, value.getConversationId());
    }

    @Override
    protected MessageReceiverControlRegistrationRequest readUnchecked(InputStream in) throws IOException {
        // Reads must take the parameters first and the conversation id second, matching write;
        // otherwise the parameters decoder would start inside the wrong bytes.
        final MessageReceiverControlRegistrationParameters parameters = theMessageReceiverControlRegistrationParametersSerialiser.read(in);
        final ConversationId conversationId = theConversationIdSerialiser.read(in);
        return new MessageReceiverControlRegistrationRequest(parameters, conversationId);
    }
}
