package com.dortaria.diffusion.message;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.WriteSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import net.jcip.annotations.Immutable;

/**
 * A service request, response or error.
 * <p>
 * The body starts with a header of {@link EncodedDataCodec} varints, followed by the content:
 * <table>
 * <caption>Service message layouts</caption>
 * <tr><td>0 request</td><td>service id (int32), conversation id (int64), serialised request</td></tr>
 * <tr><td>1 response</td><td>service id (int32), conversation id (int64), serialised response</td></tr>
 * <tr><td>2 error</td><td>service id (int32), conversation id (int64), description (string),
 * reason code (int32)</td></tr>
 * <tr><td>6 response</td><td>conversation id (int64), serialised response</td></tr>
 * <tr><td>7 error</td><td>conversation id (int64), description (string), reason code (int32)</td></tr>
 * </table>
 * A request with conversation id 0 is one-way and gets no response. {@link #getBody()} returns
 * the whole body, header included, so readers parse the header with {@link #parseServiceId} and
 * {@link #parseConversationId} in the order above.
 */
@Immutable
public final class ServiceMessage extends AbstractMessage {

    /** Request. */
    public static final byte REQUEST = 0;
    /** Response with service id. */
    public static final byte RESPONSE = 1;
    /** Error with service id. */
    public static final byte ERROR = 2;
    /** Response without service id. */
    public static final byte RESPONSE_WITHOUT_SERVICE_ID = 6;
    /** Error without service id. */
    public static final byte ERROR_WITHOUT_SERVICE_ID = 7;

    /**
     * Header and content are held together and written as is; nothing here re-encodes them.
     */
    private final IBytes body;

    /**
     * Constructor.
     *
     * @param messageType the type, one of the constants of this class
     * @param body the body, including the header
     */
    public ServiceMessage(byte messageType, IBytes body) {
        // The type is not checked here; only parse rejects non-service types.
        super(messageType);
        this.body = body;
    }

    /**
     * @param messageType a message type
     * @return true if the type is that of a service message
     */
    public static boolean isServiceMessageType(byte messageType) {
        // Type 3 is not a service type, and 4 and 5 belong to topic messages.
        switch (messageType) {
        case REQUEST:
        case RESPONSE:
        case ERROR:
        case RESPONSE_WITHOUT_SERVICE_ID:
        case ERROR_WITHOUT_SERVICE_ID:
            return true;
        default:
            return false;
        }
    }

    /**
     * Create a service request.
     *
     * @param <C> the request type
     * @param serviceId the service id
     * @param cid the conversation id, 0 for a one-way request
     * @param serialiser the request serialiser
     * @param request the request
     * @return the message
     * @throws IOException if the request cannot be serialised
     */
    public static <C> ServiceMessage createRequest(
            int serviceId,
            long cid,
            WriteSerialiser<? super C> serialiser,
            C request) throws IOException {
        // A request has the same layout as a type 1 response; conversation id 0 marks it one-way.
        return withServiceId(REQUEST, serviceId, cid, serialiser, request);
    }

    /**
     * Create a response without service id (type 6).
     *
     * @param <R> the response type
     * @param cid the conversation id
     * @param serialiser the response serialiser
     * @param response the response
     * @return the message
     * @throws IOException if the response cannot be serialised
     */
    public static <R> ServiceMessage createResponse(
            long cid,
            WriteSerialiser<? super R> serialiser,
            R response) throws IOException {
        // Type 6 has no service id, so a reader must start with parseConversationId for it.
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl();
        EncodedDataCodec.writeInt64(out, cid);
        serialiser.write(out, response);
        return new ServiceMessage(RESPONSE_WITHOUT_SERVICE_ID, out.toIBytes());
    }

    /**
     * Create a response with service id (type 1).
     *
     * @param <R> the response type
     * @param serviceId the service id
     * @param cid the conversation id
     * @param serialiser the response serialiser
     * @param response the response
     * @return the message
     * @throws IOException if the response cannot be serialised
     */
    public static <R> ServiceMessage createProtocol9Response(
            int serviceId,
            long cid,
            WriteSerialiser<? super R> serialiser,
            R response) throws IOException {
        // Type 1 keeps the service id in front of the conversation id, unlike type 6 from
        // createResponse.
        return withServiceId(RESPONSE, serviceId, cid, serialiser, response);
    }

    private static <T> ServiceMessage withServiceId(
            byte type,
            int serviceId,
            long cid,
            WriteSerialiser<? super T> serialiser,
            T value) throws IOException {
        // The order service id, conversation id, content must match the order in which readers
        // call parseServiceId and parseConversationId.
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl();
        EncodedDataCodec.writeInt32(out, serviceId);
        EncodedDataCodec.writeInt64(out, cid);
        // A serialiser failure propagates and no message is created.
        serialiser.write(out, value);
        return new ServiceMessage(type, out.toIBytes());
    }

    /**
     * Create an error without service id (type 7).
     *
     * @param cid the conversation id
     * @param reason the reason
     * @param description the description
     * @return the message
     */
    public static ServiceMessage createError(long cid, ErrorReason reason, String description) {
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl();
        try {
            EncodedDataCodec.writeInt64(out, cid);
            // The reason code goes after the description, matching the type 7 layout.
            writeError(out, reason, description);
        }
        catch (IOException e) {
            // Writing to memory does not fail
            throw new IllegalStateException(e);
        }
        return new ServiceMessage(ERROR_WITHOUT_SERVICE_ID, out.toIBytes());
    }

    /**
     * Create an error with service id (type 2).
     *
     * @param serviceId the service id
     * @param cid the conversation id
     * @param reason the reason
     * @param description the description
     * @return the message
     */
    public static ServiceMessage createProtocol9Error(
            int serviceId,
            long cid,
            ErrorReason reason,
            String description) {
        final IBytesOutputStreamImpl out = new IBytesOutputStreamImpl();
        try {
            EncodedDataCodec.writeInt32(out, serviceId);
            EncodedDataCodec.writeInt64(out, cid);
            // Same as createError with the service id in front, as type 2 requires.
            writeError(out, reason, description);
        }
        catch (IOException e) {
            // Writing to memory does not fail
            throw new IllegalStateException(e);
        }
        return new ServiceMessage(ERROR, out.toIBytes());
    }

    private static void writeError(OutputStream out, ErrorReason reason, String description) throws IOException {
        // A null description falls back to the reason's own; the reason itself must not be null,
        // as both lines read it.
        EncodedDataCodec.writeString(out, description == null ? reason.getDescription() : description);
        EncodedDataCodec.writeInt32(out, reason.getReasonCode());
    }

    /**
     * Parse a service message body.
     *
     * @param messageType the type
     * @param body the body; its remaining bytes are consumed
     * @return the message
     * @throws ParseMessageException if the type is not a service message type
     */
    public static ServiceMessage parse(byte messageType, ByteBuffer body) throws ParseMessageException {
        if (!isServiceMessageType(messageType)) {
            throw new ParseMessageException("Not a service message type: " + messageType);
        }
        // Copies the rest of the body without checking the header, so a malformed header only
        // shows when parseServiceId or parseConversationId reads it. An empty body is accepted.
        final byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        return new ServiceMessage(messageType, IBytes.toIBytes(bytes));
    }

    /**
     * Read the service id from the header.
     *
     * @param in the body stream, positioned at the service id
     * @return the service id
     * @throws ParseMessageException if the stream is malformed
     */
    public static int parseServiceId(InputStream in) throws ParseMessageException {
        try {
            // A truncated or malformed varint is reported as a ParseMessageException.
            return EncodedDataCodec.readInt32(in);
        }
        catch (IOException e) {
            throw new ParseMessageException("Unable to read service id", e);
        }
    }

    /**
     * Read the conversation id from the header.
     *
     * @param in the body stream, positioned at the conversation id
     * @return the conversation id
     * @throws ParseMessageException if the stream is malformed
     */
    public static long parseConversationId(InputStream in) throws ParseMessageException {
        try {
            return EncodedDataCodec.readInt64(in);
        }
        catch (IOException e) {
            throw new ParseMessageException("Unable to read conversation id", e);
        }
    }

    /**
     * @return the body, including the header
     */
    public IBytes getBody() {
        // Readers must get past the header themselves, since it is included here.
        return body;
    }

    @Override
    public int bodySize() {
        // The size counts the header as well as the content.
        return body.length();
    }

    @Override
    protected void writeBody(ByteBuffer buffer) {
        body.copyTo(buffer);
    }

    @Override
    protected void writeBody(OutputStream out) throws IOException {
        body.copyTo(out);
    }

    @Override
    public String toString() {
        // Shows the size only, not the content.
        return "ServiceMessage[type=" + getMessageType() + ", " + body.length() + " bytes]";
    }
}
