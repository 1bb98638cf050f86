/*
 * Encodes a listener registration or deregistration request as the conversation id followed by a
 * flag byte. The property names are appended only when the flag is 1. Reading mirrors this: the
 * conversation id comes first, then the flag decides whether a name list follows. A request counts
 * as a registration or a deregistration according to whether its property set is null.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link SessionPropertiesListenerRegistrationRequest}: the conversation id, then a
 * byte 0 for a deregistration or a byte 1 followed by the property names.
 */
@Immutable
@CommandSerialiser(
    spec = "session-properties-listener-registration-request",
    valueType = SessionPropertiesListenerRegistrationRequest.class)
public final class SessionPropertiesListenerRegistrationRequestSerialiser
    extends AbstractSerialiser<SessionPropertiesListenerRegistrationRequest> {

    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param conversationIdSerialiser the conversation id serialiser
     */
    public SessionPropertiesListenerRegistrationRequestSerialiser(ConversationIdSerialiser conversationIdSerialiser) {
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(OutputStream out, SessionPropertiesListenerRegistrationRequest value) throws IOException {
        theConversationIdSerialiser.write(out, value.getConversationId());
        // A registration whose property set is empty still writes flag 1, so it stays distinct
        // from a deregistration.
        if (value.isRegistration()) {
            EncodedDataCodec.writeByte(out, (byte) 1);
            SerialisationUtils.writeStrings(out, value.getProperties());
        }
        else {
            EncodedDataCodec.writeByte(out, (byte) 0);
        }
    }

    @Override
    protected SessionPropertiesListenerRegistrationRequest readUnchecked(InputStream in) throws IOException {
        final ConversationId cid = theConversationIdSerialiser.read(in);
        // Only 0 means deregistration. Any other flag byte, not just 1, is read as a registration,
        // and a name list is expected next.
        if (EncodedDataCodec.readByte(in) == 0) {
            return SessionPropertiesListenerRegistrationRequest.createDeregistrationRequest(cid);
        }
        // The decoded names are collected into a set, so duplicate names on the wire collapse to
        // one.
        return SessionPropertiesListenerRegistrationRequest.createRegistrationRequest(
            new HashSet<>(SerialisationUtils.readStrings(in)), cid);
    }
}
