package com.dortaria.diffusion.message;

import com.dortaria.diffusion.content.encoding.ZlibCompression;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

/**
 * Parses messages received from the other side of a connection.
 */
@FunctionalInterface
public interface MessageParser {

    /**
     * Parses every message type of the {@link Message wire format}, on either side of a
     * connection. A {@link MessageEncoding#ZLIB} body is decompressed first.
     */
    MessageParser STANDARD = MessageParser::parseStandard;

    /**
     * Parse a message.
     *
     * @param messageType the message type
     * @param encoding the body encoding
     * @param body the body; its remaining bytes are consumed
     * @return the message
     * @throws ParseMessageException if the message is not understood
     */
    Message parseMessage(byte messageType, byte encoding, ByteBuffer body) throws ParseMessageException;

    /**
     * Parse any message of the {@link Message wire format}.
     *
     * @param messageType the message type
     * @param encoding the body encoding
     * @param body the body; its remaining bytes are consumed
     * @return the message
     * @throws ParseMessageException if the type or encoding is unknown or the body malformed
     */
    static Message parseStandard(byte messageType, byte encoding, ByteBuffer body) throws ParseMessageException {
        final ByteBuffer plain;
        // The caller's buffer is parsed directly, so parsing advances its position.
        if (encoding == MessageEncoding.NONE) {
            plain = body;
        }
        else if (encoding == MessageEncoding.ZLIB) {
            // All remaining bytes are taken from the caller's buffer before decompressing, so it
            // is consumed even when decompression fails.
            final byte[] compressed = new byte[body.remaining()];
            body.get(compressed);
            try {
                plain = ByteBuffer.wrap(
                    ZlibCompression.forThread().decompress(compressed, 0, compressed.length).toByteArray());
            }
            catch (DataFormatException e) {
                throw new ParseMessageException("Unable to decompress message of type " + messageType, e);
            }
        }
        else {
            // Encodings 2 and 3, the other values the two bits allow, are rejected.
            throw new ParseMessageException("Unknown message encoding " + encoding);
        }

        switch (messageType) {
        case ClientTopicMessage.TOPIC_VALUE:
        case ClientTopicMessage.TOPIC_DELTA:
            return ClientTopicMessage.parse(messageType, plain);
        case AbortNotificationMessage.TYPE:
            // The empty-bodied types skip any bytes present, so the body counts as consumed as
            // parseMessage promises.
            plain.position(plain.limit());
            return AbortNotificationMessage.INSTANCE;
        case CloseRequestMessage.TYPE:
            plain.position(plain.limit());
            return CloseRequestMessage.INSTANCE;
        default:
            // Service types 0, 1, 2, 6 and 7 are checked last; 3 and anything above 9 end as
            // unknown.
            if (ServiceMessage.isServiceMessageType(messageType)) {
                return ServiceMessage.parse(messageType, plain);
            }
            throw new ParseMessageException("Unknown message type " + messageType);
        }
    }
}
