package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.command.commands.SerialisationUtils;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base serialiser for {@link SessionPropertiesEvent}. Writes the conversation id (when there is a
 * conversation id serialiser), the event type byte and the session id, then for OPEN the
 * properties, for CLOSE the close reason byte and the last known properties, and for UPDATE the
 * update type byte and the maps written by {@link #writeUpdateMaps}.
 */
@Immutable
public abstract class SessionPropertiesEventSerialiser extends AbstractSerialiser<SessionPropertiesEvent> {

    /**
     * Cached because values() returns a new array on each call. Each constant's position in its
     * enum is its wire code, so reordering or inserting constants changes the encoding.
     */
    private static final SessionPropertiesEvent.Type[] TYPES = SessionPropertiesEvent.Type.values();
    private static final ClientControl.SessionPropertiesStream.EventType[] UPDATE_TYPES =
        ClientControl.SessionPropertiesStream.EventType.values();
    private static final ClientControl.CloseReason[] CLOSE_REASONS = ClientControl.CloseReason.values();

    private final SessionIdSerialiser theSessionIdSerialiser;
    private final ConversationIdSerialiser theConversationIdSerialiser;

    /**
     * Constructor.
     *
     * @param sessionIdSerialiser the session id serialiser
     * @param conversationIdSerialiser the conversation id serialiser, or null if events carry no
     *        conversation id
     */
    protected SessionPropertiesEventSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {
        theSessionIdSerialiser = sessionIdSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public final void write(OutputStream out, SessionPropertiesEvent event) throws IOException {
        // Written only when a conversation id serialiser was given. The reading side must be built
        // the same way, or every later field is misread.
        if (theConversationIdSerialiser != null) {
            theConversationIdSerialiser.write(out, event.getContext());
        }
        // The ordinal is written as one byte and read back as an index into TYPES.
        EncodedDataCodec.writeByte(out, (byte) event.getType().ordinal());
        theSessionIdSerialiser.write(out, event.sessionId());
        switch (event.getType()) {
        case OPEN:
            SerialisationUtils.writeStringMap(out, event.getNewProperties());
            break;
        case CLOSE:
            EncodedDataCodec.writeByte(out, (byte) event.closeReason().ordinal());
            SerialisationUtils.writeStringMap(out, event.getOldProperties());
            break;
        // Any type other than OPEN and CLOSE is written as an update.
        default:
            EncodedDataCodec.writeByte(out, (byte) event.getUpdateType().ordinal());
            // Subclasses decide how the update maps are encoded. completeReadUpdateEvent must read
            // exactly what writeUpdateMaps writes.
            writeUpdateMaps(out, event.getOldProperties(), event.getNewProperties());
            break;
        }
    }

    @Override
    protected final SessionPropertiesEvent readUnchecked(InputStream in) throws IOException {
        // Reads in the same order as write: conversation id, type, session id, then the fields for
        // that type.
        final ConversationId cid = theConversationIdSerialiser == null ? null : theConversationIdSerialiser.read(in);
        final SessionPropertiesEvent.Type type = TYPES[index(EncodedDataCodec.readByte(in), TYPES.length)];
        final InternalSessionId sessionId = theSessionIdSerialiser.read(in);
        switch (type) {
        case OPEN:
            return SessionPropertiesEvent.createOpenEvent(cid, sessionId, SerialisationUtils.readStringMap(in));
        case CLOSE:
            final ClientControl.CloseReason reason =
                CLOSE_REASONS[index(EncodedDataCodec.readByte(in), CLOSE_REASONS.length)];
            return SessionPropertiesEvent.createCloseEvent(cid, sessionId, reason, SerialisationUtils.readStringMap(in));
        default:
            // The update type byte is read here, before the rest of the event is handed to the
            // subclass.
            return completeReadUpdateEvent(
                in,
                cid,
                sessionId,
                UPDATE_TYPES[index(EncodedDataCodec.readByte(in), UPDATE_TYPES.length)]);
        }
    }

    /**
     * Turns a code byte into an array index. Java bytes are signed, so a byte 0xFF reads as -1 and
     * is rejected, as is any code at or past length. For a length of 3, only 0 to 2 pass.
     */
    private static int index(byte b, int length) throws IOException {
        if (b < 0 || b >= length) {
            throw new IOException("Invalid code " + b);
        }
        return b;
    }

    /**
     * Write the old and new properties of an update event.
     *
     * @param out the output
     * @param oldProperties the old properties
     * @param newProperties the new properties
     * @throws IOException if the write fails
     */
    protected abstract void writeUpdateMaps(
        OutputStream out,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) throws IOException;

    /**
     * Read the rest of an update event.
     *
     * @param in the input
     * @param conversationId the conversation id, or null
     * @param sessionId the session id
     * @param eventType the update type
     * @return the event
     * @throws IOException if the read fails
     */
    protected abstract SessionPropertiesEvent completeReadUpdateEvent(
        InputStream in,
        ConversationId conversationId,
        InternalSessionId sessionId,
        ClientControl.SessionPropertiesStream.EventType eventType) throws IOException;
}
