/*
 * Writes and reads a session event listener registration request as a fixed sequence: the
 * cluster-aware flag, then three optional fields, then the conversation ID. Each optional field is
 * preceded by an option byte, 0x00 for absent and 0x01 for present. readUnchecked consumes the
 * fields in exactly the order write produces them, so the two methods must change together.
 * Booleans and conversation IDs go through the injected serialisers, while strings and longs go
 * through EncodedDataCodec.
 */
package com.dortaria.diffusion.command.commands.control.client;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt64;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt64;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.io.serialisation.common.BooleanSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

/**
 * Serialiser for {@link SessionEventListenerRegistrationRequest} for protocol
 * version 28, including the session filter, requested properties and session
 * start time.
 */
@CommandSerialiser(
    valueType = SessionEventListenerRegistrationRequest.class,
    spec = "protocol28-session-event-listener-registration-request"
)
public final class
Protocol28SessionEventListenerRegistrationRequestSerialiser
    extends AbstractSerialiser<SessionEventListenerRegistrationRequest> {

    private final BooleanSerialiser theBooleanSerialiser;

    private final ConversationIdSerialiser theConversationIdSerialiser;

    public Protocol28SessionEventListenerRegistrationRequestSerialiser(
        BooleanSerialiser booleanSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {

        theBooleanSerialiser = booleanSerialiser;
        theConversationIdSerialiser = conversationIdSerialiser;
    }

    @Override
    public void write(
        OutputStream out,
        SessionEventListenerRegistrationRequest data) throws IOException {

        // Cluster aware
        theBooleanSerialiser.write(out, data.isClusterAware());

        // Session filter
        String sessionFilter = data.getSessionFilter();
        if (sessionFilter == null) {
            // A null filter is written as the single byte 0x00 with no string following. This lets
            // the reader tell an absent filter from an empty string.
            writeByte(out, (byte) 0x00);
        } else {
            writeByte(out, (byte) 0x01);
            writeString(out, sessionFilter);
        }

        // Requested properties
        Set<String> requestedProperties = data.getRequestedProperties();
        if (requestedProperties == null) {
            // Null and an empty set stay distinct. Null writes only 0x00, while an empty set
            // writes 0x01 followed by an empty string list.
            writeByte(out, (byte) 0x00);
        } else {
            writeByte(out, (byte) 0x01);
            writeStrings(out, requestedProperties);
        }

        // Session start time
        long sessionStartTime = data.getSessionStartTime();
        // Zero means "not set", so a start time of 0 is sent as just 0x00 and read back as 0L. The
        // value therefore survives the round trip either way.
        if (sessionStartTime == 0) {
            writeByte(out, (byte) 0x00);
        } else {
            writeByte(out, (byte) 0x01);
            writeInt64(out, sessionStartTime);
        }

        // CID
        theConversationIdSerialiser.write(out, data.getConversationID());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected SessionEventListenerRegistrationRequest readUnchecked(
        InputStream in) throws IOException {

        boolean clusterAware = theBooleanSerialiser.read(in);

        byte sessionFilterOption = readByte(in);
        String sessionFilter;
        if (sessionFilterOption == 0x00) {
            sessionFilter = null;
        } else if (sessionFilterOption == 0x01) {
            sessionFilter = readString(in);
        } else {
            // Any option byte other than 0x00 or 0x01 stops the read with an IOException. Guessing
            // would leave the stream position of every later field unknown.
            throw new IOException(
                "Invalid session filter option byte " + sessionFilterOption);
        }

        byte sessionPropertiesOption = readByte(in);
        Set<String> sessionProperties;
        if (sessionPropertiesOption == 0x00) {
            sessionProperties = null;
        } else if (sessionPropertiesOption == 0x01) {
            // Copies the decoded strings into a HashSet, so duplicate names on the wire collapse
            // to a single entry.
            sessionProperties = new HashSet<>(readStrings(in));
        } else {
            throw new IOException(
                "Invalid session properties option byte "
                    + sessionPropertiesOption);
        }

        byte sessionStartTimeOption = readByte(in);
        long sessionStartTime;
        if (sessionStartTimeOption == 0x00) {
            sessionStartTime = 0L;
        } else if (sessionStartTimeOption == 0x01) {
            sessionStartTime = readInt64(in);
        } else {
            throw new IOException(
                "Invalid session start time option byte "
                    + sessionStartTimeOption);
        }

        // The conversation ID is read inside the constructor call as its last argument. It is
        // therefore consumed after all the optional fields, matching its position at the end of
        // write.
        return new SessionEventListenerRegistrationRequest(
            clusterAware,
            sessionFilter,
            sessionProperties,
            sessionStartTime,
            theConversationIdSerialiser.read(in));
    }
}
