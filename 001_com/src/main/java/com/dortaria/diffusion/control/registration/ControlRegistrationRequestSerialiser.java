/*
 * Encodes a control registration request by passing the parameters to the parameters serialiser
 * and then the conversation id to its serialiser. Reading calls the same two in the same order and
 * wraps the results in a new request. The two injected serialisers are its only state.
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
 * Serialiser for {@link ControlRegistrationRequestImpl}. Writes parameters, conversationId, in that order.
 */
@Immutable
@CommandSerialiser(spec = "control-registration-request", valueType = ControlRegistrationRequestImpl.class)
public final class ControlRegistrationRequestSerialiser extends AbstractSerialiser<ControlRegistrationRequestImpl> {

    /**
     * Writes and reads the service id and group name that open each encoded request.
     */
    private final ControlRegistrationParametersSerialiser theControlRegistrationParametersSerialiser;
    /**
     * Handles the conversation id that follows the parameters.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param controlRegistrationParametersSerialiser the ControlRegistrationParametersSerialiser
     * @param conversationIdSerialiser the ConversationIdSerialiser
     */
    public ControlRegistrationRequestSerialiser(ControlRegistrationParametersSerialiser controlRegistrationParametersSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
        // Neither serialiser is checked for null here.
        theControlRegistrationParametersSerialiser = controlRegistrationParametersSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, ControlRegistrationRequestImpl value) throws IOException {
        theControlRegistrationParametersSerialiser.write(out, value.getParameters());
        theConversationIdSerialiser.write(out, value.getConversationId());
    }

    @Override
    protected ControlRegistrationRequestImpl readUnchecked(InputStream in) throws IOException {
        // Read order mirrors write order: parameters, then conversation id; reversing either side
        // alone would misparse the stream.
        final ControlRegistrationParameters parameters = theControlRegistrationParametersSerialiser.read(in);
        final ConversationId conversationId = theConversationIdSerialiser.read(in);
        return new ControlRegistrationRequestImpl(parameters, conversationId);
    }
}
