package com.dortaria.diffusion.messagechannel.ws;

import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;
import com.dortaria.diffusion.message.MessageEncoding;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Deserialises the payload of a WebSocket binary frame into a
 * {@link com.dortaria.diffusion.message.Message}: the first byte is the message type and
 * encoding (see {@link MessageEncoding}), the rest is the body.
 */
@Immutable
public final class WebSocketMessageDeserialiser implements ByteBufferDeserialiser {

    private final MessageParser parser;

    /**
     * Constructor.
     *
     * @param parser parses the body of each message
     */
    public WebSocketMessageDeserialiser(MessageParser parser) {
        this.parser = parser;
    }

    @Override
    public Object read(ByteBuffer payload) throws DeserialisationException {
        if (!payload.hasRemaining()) {
            // An empty frame carries no message
            return DeserialisationResult.DISCARDED;
        }
        // Reading the first byte moves the position, so the parser is handed only the body.
        final byte typeAndEncoding = payload.get();
        try {
            return parser.parseMessage(
                MessageEncoding.extractMessageType(typeAndEncoding),
                MessageEncoding.extractMessageEncoding(typeAndEncoding),
                payload);
        }
        catch (ParseMessageException e) {
            // Callers only need to handle DeserialisationException; the parse failure is kept as
            // the cause.
            throw new DeserialisationException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        // Shows the parser, since it decides how bodies are read.
        return "WebSocketMessageDeserialiser[" + parser + ']';
    }
}
