/*
 * Encodes an authenticator registration request by delegation: the parameters serialiser writes
 * the parameters, then the conversation id serialiser writes the id. Reading calls the two in the
 * same order to rebuild the request. It keeps no state of its own beyond the two injected
 * serialisers.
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
 * Serialiser for {@link AuthenticatorRegistrationRequest}. Writes parameters, conversationId, in that order.
 */
@Immutable
@CommandSerialiser(spec = "authenticator-registration-request", valueType = AuthenticatorRegistrationRequest.class)
public final class AuthenticatorRegistrationRequestSerialiser extends AbstractSerialiser<AuthenticatorRegistrationRequest> {

    /**
     * Supplied by the constructor; writes and reads the service id, group name and authenticator
     * name that lead each encoded request.
     */
    private final AuthenticatorRegistrationParametersSerialiser theAuthenticatorRegistrationParametersSerialiser;
    /**
     * Handles the conversation id that follows the parameters in the stream.
     */
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param authenticatorRegistrationParametersSerialiser the AuthenticatorRegistrationParametersSerialiser
     * @param conversationIdSerialiser the ConversationIdSerialiser
     */
    public AuthenticatorRegistrationRequestSerialiser(AuthenticatorRegistrationParametersSerialiser authenticatorRegistrationParametersSerialiser, ConversationIdSerialiser conversationIdSerialiser) {
        // Neither serialiser is checked here, so a null one fails only on the first write or read.
        theAuthenticatorRegistrationParametersSerialiser = authenticatorRegistrationParametersSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, AuthenticatorRegistrationRequest value) throws IOException {
        theAuthenticatorRegistrationParametersSerialiser.write(out, value.getParameters());
        theConversationIdSerialiser.write(out, value.getConversationId());
    }

    @Override
    protected AuthenticatorRegistrationRequest readUnchecked(InputStream in) throws IOException {
        // The parameters must be read before the conversation id because write emitted them first;
        // swapping the two reads would misparse the stream.
        final AuthenticatorRegistrationParameters parameters = theAuthenticatorRegistrationParametersSerialiser.read(in);
        final ConversationId conversationId = theConversationIdSerialiser.read(in);
        return new AuthenticatorRegistrationRequest(parameters, conversationId);
    }
}
