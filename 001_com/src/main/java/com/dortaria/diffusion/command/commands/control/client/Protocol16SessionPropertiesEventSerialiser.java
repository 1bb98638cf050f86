/*
 * Encodes and decodes the property-change part of a session properties update event as a counted
 * list of per-key entries. writeUpdateMaps merges the old and new maps into one entry per key,
 * tagged NEW, CHANGE, REMOVE or SAME. completeReadUpdateEvent replays those tags to rebuild both
 * maps, then hands them to SessionPropertiesEvent.createUpdateEvent. The writer and reader must
 * agree on the tag bytes and on how many strings follow each tag.
 */
package com.dortaria.diffusion.command.commands.control.client;

import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.readString;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeByte;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeInt32;
import static com.dortaria.diffusion.io.encoding.EncodedDataCodec.writeString;

import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationIdSerialiser;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.session.impl.SessionIdSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A {@code SessionPropertiesEvent} serialiser for protocol version 16.
 */
public class Protocol16SessionPropertiesEventSerialiser
    extends SessionPropertiesEventSerialiser {

    /**
     * These are the tag bytes on the wire, and the reader rejects any other value with an
     * IOException. Changing one therefore breaks decoding of data written with the old value.
     */
    private static final byte NEW = 0x01;

    private static final byte CHANGE = 0x02;

    private static final byte REMOVE = 0x03;

    private static final byte SAME = 0x04;

    public Protocol16SessionPropertiesEventSerialiser(
        SessionIdSerialiser sessionIdSerialiser,
        ConversationIdSerialiser conversationIdSerialiser) {

        super(sessionIdSerialiser, conversationIdSerialiser);
    }

    /* package */
    Protocol16SessionPropertiesEventSerialiser(
        SessionIdSerialiser sessionIdSerialiser) {

        // Passes null as the conversation ID serialiser; how the superclass handles that is
        // decided there, not here.
        this(
            sessionIdSerialiser,
            // No conversation ID serialiser
            null
        );
    }

    @Override
    protected void writeUpdateMaps(
        OutputStream out,
        Map<String, String> oldProperties,
        Map<String, String> newProperties) throws IOException {

        // These are the keys found only in oldProperties. Together with every key of newProperties
        // they give one entry per key in the union, which is why the count is newProperties.size()
        // plus removals.size(). For example, old {a=1,b=2} and new {b=3,c=4} give a count of 3: a
        // REMOVE 1, b CHANGE 2 3, c SAME 4.
        Set<String> removals = new HashSet<>();
        // Compute property removals
        for (Map.Entry<String, String> entry : oldProperties.entrySet()) {
            String key = entry.getKey();
            if (!newProperties.containsKey(key)) {
                removals.add(key);
            }
        }
        // Write the change count
        writeInt32(out, newProperties.size() + removals.size());
        // Write the removals
        for (String key : removals) {
            // Entry order follows HashSet and map iteration, so it is unspecified. The reader does
            // not depend on it, because each entry carries its own key and tag.
            writeString(out, key);
            writeByte(out, REMOVE);
            writeString(out, oldProperties.get(key));
        }
        // Changes and additions
        for (Map.Entry<String, String> entry : newProperties.entrySet()) {
            String key = entry.getKey();
            String newValue = entry.getValue();
            writeString(out, key);
            // New property?
            if (oldProperties.containsKey(key)) {
                // No - change?
                String oldValue = oldProperties.get(key);
                // A key present in old with a null value becomes NEW, carrying only the new value.
                // A key present in old with a non-null value becomes CHANGE, carrying old then
                // new, even when the two values are equal. A key absent from old becomes SAME,
                // carrying only the new value.
                if (oldValue == null) {
                    writeByte(out, NEW);
                    writeString(out, newValue);
                } else {
                    writeByte(out, CHANGE);
                    writeString(out, oldValue);
                    writeString(out, newValue);
                }
            } else {
                // No - must be the same
                writeByte(out, SAME);
                writeString(out, newValue);
            }
        }
    }

    @Override
    protected SessionPropertiesEvent completeReadUpdateEvent(
        InputStream in,
        ConversationId conversationId,
        InternalSessionId sessionId,
        ClientControl.SessionPropertiesStream.EventType eventType) throws IOException {

        Map<String, String> oldProperties = new HashMap<>();
        Map<String, String> newProperties = new HashMap<>();
        // Get the number of changes
        int size = readInt32(in);
        // Each tag fixes how many strings follow it, so reading the wrong number would misalign
        // every later entry. With the example above, the maps come back as old {a=1,b=2} and new
        // {b=3,c=4}. A repeated key overwrites its earlier entry.
        for (int i = 0; i < size; i++) {
            String key = readString(in);
            byte type = readByte(in);
            switch (type) {
            case NEW:
                // Puts the key into old with a null value, mirroring how the writer chooses NEW.
                oldProperties.put(key, null);
                newProperties.put(key, readString(in));
                break;
            case CHANGE:
                oldProperties.put(key, readString(in));
                newProperties.put(key, readString(in));
                break;
            case REMOVE:
                oldProperties.put(key, readString(in));
                break;
            case SAME:
                newProperties.put(key, readString(in));
                break;
            default:
                throw new IOException("Invalid update entry type : " + type);
            }
        }

        return SessionPropertiesEvent.createUpdateEvent(
            conversationId,
            sessionId,
            eventType,
            oldProperties,
            newProperties);
    }
}
