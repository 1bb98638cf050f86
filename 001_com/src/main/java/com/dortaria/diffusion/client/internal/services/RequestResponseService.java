/*
 * Answers requests that other sessions send to this session. The request's path selects the stream
 * from the request stream registry, and the request bytes are read as that stream's request type.
 * The stream then receives the value with a responder. The responder's respond encodes the reply
 * by the reply's runtime class and completes the service callback; its reject fails the callback
 * instead. A request fails without reaching any stream when its path has no stream or when its
 * data type cannot be read as the stream's request type.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistry;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;

import net.jcip.annotations.ThreadSafe;

/**
 * Delivers requests sent to this session to the request stream registered for their path, and
 * returns the stream's response.
 */
@ThreadSafe
public final class RequestResponseService
    extends AbstractCommandService<MessagingSendRequest, MessagingResponse, InternalSession> {

    private final RequestStreamRegistry streams;
    private final DataTypes dataTypes;

    /**
     * Constructor.
     *
     * @param streams the request streams of the session
     * @param dataTypes the data types
     */
    public RequestResponseService(RequestStreamRegistry streams, DataTypes dataTypes) {
        this.streams = streams;
        this.dataTypes = dataTypes;
    }

    @Override
    public void safeOnRequest(
        InternalSession session,
        MessagingSendRequest request,
        ServiceCallback<MessagingResponse> callback) {
        // get returns null when no stream is registered for the path, so the request fails with
        // UNHANDLED_MESSAGE and no stream is called.
        final RequestStreamRegistry.Entry<?, ?> entry = streams.get(request.getPath());
        if (entry == null) {
            callback.fail(ErrorReason.UNHANDLED_MESSAGE, "No request stream for path " + request.getPath());
            return;
        }
        deliver(entry, request, callback);
    }

    /**
     * This generic method binds the entry's wildcard types to T and R, so the decoded value and
     * the stream's responder types agree without casts.
     */
    private <T, R> void deliver(
        RequestStreamRegistry.Entry<T, R> entry,
        MessagingSendRequest request,
        ServiceCallback<MessagingResponse> callback) {
        final DataType<?> requestDataType = request.getDataType();
        // This check comes before readAs, so an unreadable request fails with
        // INCOMPATIBLE_DATATYPE instead of reaching the stream.
        if (!requestDataType.canReadAs(entry.getRequestType())) {
            callback.fail(
                ErrorReason.INCOMPATIBLE_DATATYPE,
                "Request type " + requestDataType + " cannot be read as " + entry.getRequestType());
            return;
        }
        final T value = requestDataType.readAs(entry.getRequestType(), request.getRequest());
        final Messaging.RequestStream<T, R> stream = entry.getStream();
        final String path = request.getPath();
        stream.onRequest(path, value, new Messaging.RequestStream.Responder<R>() {
            @Override
            public void respond(R response) {
                // The data type is picked by the runtime class of the response, not by the entry's
                // declared response type; for example, a String response is encoded with whatever
                // data type dataTypes maps String to.
                @SuppressWarnings("unchecked")
                final DataType<Object> responseDataType =
                    dataTypes.getByClass((Class<Object>) response.getClass());
                callback.respond(new MessagingResponse(
                    responseDataType,
                    IBytes.toIBytes(responseDataType.toBytes(response))));
            }

            @Override
            public void reject(String rejectMessage) {
                // A rejection fails the request with REJECTED_REQUEST and passes the stream's own
                // message through.
                callback.fail(ErrorReasonException.REJECTED_REQUEST, rejectMessage);
            }
        });
    }
}
