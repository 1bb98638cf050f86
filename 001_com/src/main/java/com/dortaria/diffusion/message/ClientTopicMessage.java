package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A topic value (type 4) or delta (type 5) sent by the server to a subscribed session. The body
 * is the topic id as an {@link EncodedDataCodec} int32 varint followed by the value or delta
 * bytes, which run to the end of the body.
 */
@Immutable
public final class ClientTopicMessage extends AbstractMessage {

    /** A topic value. */
    public static final byte TOPIC_VALUE = 4;
    /** A topic delta. */
    public static final byte TOPIC_DELTA = 5;

    private final int topicId;
    private final IBytes data;

    /**
     * Constructor.
     *
     * @param messageType {@link #TOPIC_VALUE} or {@link #TOPIC_DELTA}
     * @param topicId the topic id
     * @param data the value or delta
     */
    public ClientTopicMessage(byte messageType, int topicId, IBytes data) {
        // Any type byte is accepted here; parse accepts only 4 or 5.
        super(messageType);
        this.topicId = topicId;
        this.data = data;
    }

    /**
     * @param topicId the topic id
     * @param value the value
     * @return a topic value message
     */
    public static ClientTopicMessage createValue(int topicId, IBytes value) {
        return new ClientTopicMessage(TOPIC_VALUE, topicId, value);
    }

    /**
     * Parse a topic message body.
     *
     * @param messageType the type
     * @param body the body; its remaining bytes are consumed
     * @return the message
     * @throws ParseMessageException if the type is wrong or the body malformed
     */
    public static ClientTopicMessage parse(byte messageType, ByteBuffer body) throws ParseMessageException {
        if (messageType != TOPIC_VALUE && messageType != TOPIC_DELTA) {
            throw new ParseMessageException("Not a topic message type: " + messageType);
        }
        final int topicId;
        try {
            // RuntimeException is caught too, so a truncated or bad varint still ends as a
            // ParseMessageException.
            topicId = EncodedDataCodec.readInt32(body);
        }
        catch (IOException | RuntimeException e) {
            throw new ParseMessageException("Unable to read topic id", e);
        }
        // Everything after the id is the value or delta, copied out of the buffer; an empty
        // remainder gives zero bytes of data.
        final byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        return new ClientTopicMessage(messageType, topicId, IBytes.toIBytes(bytes));
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the value or delta
     */
    public IBytes getBody() {
        return data;
    }

    /**
     * The value or delta without copying; the bytes belong to this message and are never
     * changed.
     *
     * @return the value or delta
     */
    public IBytes getBodyShared() {
        return data;
    }

    @Override
    public int bodySize() {
        // Must equal the bytes writeBody produces; the varint length grows with the id's value.
        return EncodedDataCodec.lengthOfEncodedInt32(topicId) + data.length();
    }

    @Override
    protected void writeBody(ByteBuffer buffer) {
        EncodedDataCodec.writeInt32(buffer, topicId);
        // The data has no length prefix. A reader takes it to the end of the body, so it must come
        // last.
        data.copyTo(buffer);
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        EncodedDataCodec.writeInt32(out, topicId);
        data.copyTo(out);
    }

    @Override
    public String toString() {
        // Shows the size only, not the content.
        return "ClientTopicMessage[type=" + getMessageType() + ", topic=" + topicId + ", " + data.length() + " bytes]";
    }
}
