/*
 * Encodes an authenticator request field by field. It hands the conversation id and the
 * credentials to the injected serialisers and the two property maps to SerialisationUtils.
 * readUnchecked must consume the fields exactly as write emits them, because each field starts
 * where the previous one ends.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.client.types.impl.CredentialsSerialiser;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link AuthenticatorRequest}. Writes context, principal, credentials, sessionProperties, proposedProperties, in that order.
 */
@Immutable
@CommandSerialiser(spec = "authenticator-request", valueType = AuthenticatorRequest.class)
public final class AuthenticatorRequestSerialiser extends AbstractSerialiser<AuthenticatorRequest> {

    private final ConversationIdSerialiser theConversationIdSerialiser;
    private final CredentialsSerialiser theCredentialsSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the ConversationIdSerialiser
     * @param credentialsSerialiser the CredentialsSerialiser
     */
    public AuthenticatorRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser, CredentialsSerialiser credentialsSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
        theCredentialsSerialiser = credentialsSerialiser;
    }

    @Override
    public void write(OutputStream out, AuthenticatorRequest value) throws IOException {
        // getContext throws IllegalStateException when the request has no conversation id, so only
        // requests that carry a context can be written.
        theConversationIdSerialiser.write(out, value.getContext());
        EncodedDataCodec.writeString(out, value.getPrincipal());
        // CredentialsSerialiser writes a type code and then the credential bytes.
        theCredentialsSerialiser.write(out, value.getCredentials());
        // Each map is written as a count and then a key and value string per entry, in the map's
        // iteration order.
        SerialisationUtils.writeStringMap(out, value.getSessionProperties());
        SerialisationUtils.writeStringMap(out, value.getProposedProperties());
    }

    @Override
    protected AuthenticatorRequest readUnchecked(InputStream in) throws IOException {
        final ConversationId context = theConversationIdSerialiser.read(in);
        final String principal = EncodedDataCodec.readString(in);
        final Credentials credentials = theCredentialsSerialiser.read(in);
        // readStringMap builds a HashMap, so the entry order seen on write is not kept; map
        // equality, and so request equality, is unaffected.
        final Map<String, String> sessionProperties = SerialisationUtils.readStringMap(in);
        final Map<String, String> proposedProperties = SerialisationUtils.readStringMap(in);
        return new AuthenticatorRequest(context, principal, credentials, sessionProperties, proposedProperties);
    }
}
