/*
 * Lets through only the message types a server may send a client, service messages plus topic
 * value, topic delta, abort notification and close request, and hands them to the standard parser;
 * any other type fails with a ParseMessageException.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.ClientTopicMessage;
import com.dortaria.diffusion.message.CloseRequestMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageParser;
import com.dortaria.diffusion.message.ParseMessageException;
import com.dortaria.diffusion.message.ServiceMessage;

import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * Parses the messages a server sends to a client: service messages, topic values and deltas,
 * abort notifications and close requests.
 */
@Immutable
public final class MessageToClientParser implements MessageParser {

    @Override
    public Message parseMessage(byte messageType, byte encoding, ByteBuffer body) throws ParseMessageException {
        // Service types are recognised by ServiceMessage itself; the switch below covers the four
        // remaining types a server may send.
        if (ServiceMessage.isServiceMessageType(messageType) || isTopicOrControlMessage(messageType)) {
            return MessageParser.parseStandard(messageType, encoding, body);
        }
        // Fails the parse rather than passing an unknown type to the standard parser.
        throw new ParseMessageException("Unexpected message type from server: " + messageType);
    }

    private static boolean isTopicOrControlMessage(byte messageType) {
        // Any type other than these four cases returns false.
        switch (messageType) {
        case ClientTopicMessage.TOPIC_VALUE:
        case ClientTopicMessage.TOPIC_DELTA:
        case AbortNotificationMessage.TYPE:
        case CloseRequestMessage.TYPE:
            return true;
        default:
            return false;
        }
    }
}
