/*
 * Connects a WebSocket frame codec to a message channel. Inbound bytes are split into frames and
 * delivered to the listener as messages, and outbound messages are framed in batches into a pooled
 * write buffer. handleInput runs on the inbound thread and reads frames until the buffer is empty
 * or a frame is incomplete, logging only what it fully consumed. A close frame closes the channel
 * and counts as a discarded frame. doSendMessages runs on the multiplexer: it always writes the
 * first message, then keeps taking queued messages while their frames fit, and hands the flipped
 * buffer to writeBuffer with a result that describes the queue.
 */
package com.dortaria.diffusion.comms.websocket;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.io.bytebuffer.serialisation.ByteBufferDeserialiser;
import com.dortaria.diffusion.io.nio.MultiplexerExecutor;
import com.dortaria.diffusion.io.nio.NetworkChannel;
import com.dortaria.diffusion.io.nio.ReadControlSource;
import com.dortaria.diffusion.message.AbortNotificationMessage;
import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelFeeder;
import com.dortaria.diffusion.message.MessageChannelListener;
import com.dortaria.diffusion.message.MessageLogger;
import com.dortaria.diffusion.messagechannel.MessageChannelMultiplexerClient;
import com.dortaria.diffusion.messagechannel.ReadChannelHandlerMessageChannel;
import com.dortaria.diffusion.multiplexer.MultiplexerState;
import com.dortaria.diffusion.threads.InboundThreadOnly;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A message channel used in WebSocket connections.
 */
public final class WebSocketMessageChannel extends ReadChannelHandlerMessageChannel {

    /**
     * Used to read inbound frames and to size and write outbound frames.
     */
    private final WebSocketFrameCodec messageCodec;

    /**
     * Constructor.
     *
     * @param channel
     *            the {@link NetworkChannel}
     * @param connectionInfo
     *            the {@link ConnectionInfo}
     * @param messageDeserialiser
     *            a {@link WebSocketFrameCodec} that is used to deserialise
     *            single input frames into output messages
     * @param outputBufferSize
     *            the initial output buffer size
     * @param messageChannelClient
     *            the {@link MessageChannelMultiplexerClient}
     * @param messageChannelListener
     *            the {@link MessageChannelListener}
     */
    public WebSocketMessageChannel(
        final NetworkChannel channel,
        final ConnectionInfo connectionInfo,
        final WebSocketFrameCodec messageDeserialiser,
        final int outputBufferSize,
        final MessageChannelMultiplexerClient messageChannelClient,
        final MessageChannelListener messageChannelListener) {

        super(channel,
            connectionInfo,
            outputBufferSize,
            messageChannelClient,
            messageChannelListener);
        messageCodec = messageDeserialiser;
    }

    @Override
    @InboundThreadOnly
    public ReadControlSource.ReadControl handleInput(
        final ByteBuffer buffer) throws IOException {

        // lastComplete moves only after a whole frame has been consumed, so the logged byte count
        // (lastComplete - start) leaves out a trailing partial frame.
        final int start = buffer.position();
        int lastComplete = start;
        int messageCount = 0;
        int billedMessageCount = 0;
        // Taken once before the loop so the finally block logs against this listener.
        final MessageChannelListener listener = getListener();
        try {
            while (buffer.hasRemaining()) {
                final Object deserialised = messageCodec.readFrame(buffer, this::onCloseFrame);
                final ByteBufferDeserialiser.DeserialisationResult result =
                    ByteBufferDeserialiser.DeserialisationResult.decode(deserialised);
                if (result == ByteBufferDeserialiser.DeserialisationResult.INSUFFICIENT_DATA) {
                    // Asks the source for more bytes; the finally block still logs the frames
                    // completed before this one.
                    return ReadControlSource.READ_CONTROL.partial();
                }
                else if (result != ByteBufferDeserialiser.DeserialisationResult.DISCARDED) {
                    final Message message =
                        ByteBufferDeserialiser.DeserialisationResult.deserialisedValue(deserialised);
                    getListener().messageReceived(message);
                    messageCount++;
                    // The billed total can differ from the message count, because each message
                    // reports its own cost.
                    billedMessageCount += message.billedCost();
                }
                lastComplete = buffer.position();
            }
        }
        finally {
            // Runs on every exit, including a partial return or an exception from the listener, so
            // received counts are never lost.
            logReceived(listener, messageCount, billedMessageCount, lastComplete - start, buffer);
        }
        return ReadControlSource.READ_CONTROL.complete();
    }

    // Callback used when we receive a close frame. Must return one of:
    // - DeserialisationResult.INSUFFICIENT_DATA: if we want to get more bytes from the source.
    // - DeserialisationResult.DISCARDED:         if we want to behave as though we've complete parsed a valid
    //                                            message but not notify the handler.
    // Since we are closing the connection, the latter option is the sensible one.
    private Object onCloseFrame(int length/*not needed*/) {
        // Called from inside readFrame, so the channel is closed while that frame is still being
        // parsed.
        close(MessageChannelClosedReason.REMOTE_CLOSE_REQUESTED, null /* exception */);
        return ByteBufferDeserialiser.DeserialisationResult.DISCARDED;
    }

    @Override
    @MultiplexerOnly
    protected void doSendMessages(
        final MultiplexerState state,
        final Message firstMessage,
        final MessageChannelFeeder feeder,
        final long now,
        final MultiplexerExecutor partialWriteExecutor) {

        final ConnectionInfo connectionInfo = getConnectionInfo();
        // The size given to the codec is one more than the message's own size, and each queued
        // message below gets the same adjustment, so sizing and writing always agree.
        final int firstMessageSize = firstMessage.size(connectionInfo) + 1;
        // The buffer is at least the configured output size and grows only when the first frame
        // alone would not fit. For example, an output size of 8192 and a frame length of 10000
        // gives a 10000-byte buffer, so the first message always fits.
        final ByteBuffer outputBuffer = getChannel().bufferForWriting(
            state.getDirectByteBufferPool(),
            Math.max(getOutputBufferSize(), messageCodec.wsFrameLength(firstMessageSize)));
        messageCodec.writeFrame(connectionInfo, firstMessage, firstMessageSize, outputBuffer);

        MessageLogger.appendMessage(firstMessage);
        int messageCount = 1;
        int billedMessageCount = firstMessage.billedCost();
        final MessageChannelListener.SendResult resultType;
        // An abort notification is sent on its own, and no queued messages are drained after it.
        if (firstMessage != AbortNotificationMessage.INSTANCE) {
            for (;;) {
                final Message message = feeder.peekMessage();
                if (null == message) {
                    resultType = MessageChannelListener.SendResult.QUEUE_DRAINED;
                    break;
                }
                final int messageSize = message.size(connectionInfo) + 1;
                // The message was only peeked, so if its frame does not fit it stays queued for a
                // later call and the result is MESSAGES_PENDING.
                if (messageCodec.wsFrameLength(messageSize) > outputBuffer.remaining()) {
                    resultType = MessageChannelListener.SendResult.MESSAGES_PENDING;
                    break;
                }
                // The message is removed from the feeder only after the check shows it fits, so a
                // message is never dropped.
                removePolled(feeder, message);
                messageCodec.writeFrame(connectionInfo, message, messageSize, outputBuffer);
                MessageLogger.appendMessage(message);
                messageCount++;
                billedMessageCount += message.billedCost();
            }
        }
        else {
            resultType = MessageChannelListener.SendResult.ABORT;
        }

        // Switches the buffer from filling to draining before it is handed to writeBuffer.
        outputBuffer.flip();
        MessageLogger.logMessages(feeder, messageCount);
        writeBuffer(
            state,
            outputBuffer,
            feeder,
            resultType,
            messageCount,
            billedMessageCount,
            now,
            partialWriteExecutor);
    }
}
