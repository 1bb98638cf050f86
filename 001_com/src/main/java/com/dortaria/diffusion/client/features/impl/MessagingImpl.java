/*
 * Implements client request/response messaging by turning typed Java values into serialized
 * command requests and decoding the typed replies. Requests addressed to a path go through the
 * MESSAGING_SEND service, and requests addressed to one session go through the
 * MESSAGING_RECEIVER_SERVER service. Both sends look up a DataType for the request class and
 * serialize the value, then read the reply bytes as the caller's response class when the reply
 * arrives. Local request streams live in a shared registry that is emptied when the session
 * closes, while request handlers and filter requests are passed on to the registration and
 * filter-response collaborators.
 */
package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.callbacks.Registration;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.services.FilterResponseListener;
import com.dortaria.diffusion.client.internal.services.RequestReceiverRegistration;
import com.dortaria.diffusion.client.internal.session.ClosedSessionListener;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.streams.RequestStreamRegistry;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.java7.Functions;
import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Implementation of the Messaging feature.
 *
 */
public class MessagingImpl extends AbstractFeature implements Messaging {

    /**
     * Shared with the close listener registered in the constructor, which empties it;
     * setRequestStream and removeRequestStream act on the same instance.
     */
    private final RequestStreamRegistry requestStreamRegistry;
    private final DataTypes dataTypes;
    private final RequestReceiverRegistration requestReceiverRegistration;
    private final FilterResponseListener filterResponseListener;
    private final ServiceReference<MessagingSendRequest, MessagingResponse> messagingSendService;
    private final ServiceReference<MessagingClientSendRequest, MessagingResponse> requestSender;

    /**
     * Constructor.
     *
     * @param publicSession - the outward-facing session
     * @param internalSession - the session internals
     * @param dataTypes - the data types package
     * @param requestStreamRegistry - the request stream registry
     * @param requestReceiverRegistration - the request receiver registry
     * @param filterResponseListener - the listener for responses to filter requests
     */
    public MessagingImpl(
        final Session publicSession,
        final InternalSession internalSession,
        final DataTypes dataTypes,
        final RequestStreamRegistry requestStreamRegistry,
        final RequestReceiverRegistration requestReceiverRegistration,
        final FilterResponseListener filterResponseListener) {

        super(publicSession, internalSession);

        this.requestStreamRegistry = requestStreamRegistry;
        this.dataTypes = dataTypes;
        this.requestReceiverRegistration = requestReceiverRegistration;
        this.filterResponseListener = filterResponseListener;

        // Both service references are obtained once here and reused by every send; the first
        // carries path-addressed requests and the second session-addressed ones.
        messagingSendService = internalSession.getServiceLocator().obtainService(
            CommonServices.MESSAGING_SEND);
        requestSender = internalSession.getServiceLocator().obtainService(
            CommonServices.MESSAGING_RECEIVER_SERVER);

        // When the session closes, discard all of the request stream registrations.
        internalSession.addListener(new ClosedSessionListener() {
            @Override
            public void onClosed() {
                MessagingImpl.this.requestStreamRegistry.discardAll();
            }
        });
    }

    @Override
    public <T, R> CompletableFuture<R> sendRequest(
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType) {

        // Null checks run in argument order: the request type first, then the response type, then
        // the path, so when several are null the exception message names the request type.
        final DataType<T> requestDataType = dataTypes.getByClass(Objects.requireNonNull(requestType,
            "request type is null"));

        Objects.requireNonNull(responseType, "response type is null");

        // Java evaluates constructor arguments left to right, so a null path is rejected before
        // the request value is serialized; the request value itself is not null-checked here and
        // goes straight to toBytes.
        final MessagingSendRequest messagingSendRequest = new MessagingSendRequest(
            Objects.requireNonNull(path, "path is null"),
            requestDataType,
            IBytes.toIBytes(requestDataType.toBytes(request)));

        // The reply is decoded with the data type carried in the response rather than with
        // requestDataType; if the command's future fails, thenApply propagates that failure and
        // readAs never runs.
        return messagingSendService.sendCommand(
            messagingSendRequest).thenApply(messagingResponse -> messagingResponse.getDataType().readAs(
                responseType,
                messagingResponse.getResponse()));
    }

    @Override
    public <T, R> RequestStream<?, ?> setRequestStream(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        Messaging.RequestStream<T, R> requestStream) {

        // Every argument is null-checked before it reaches the registry, and whatever the registry
        // returns is passed back to the caller unchanged.
        return requestStreamRegistry.add(
            Objects.requireNonNull(path, "path is null"),
            Objects.requireNonNull(requestType, "request type is null"),
            Objects.requireNonNull(responseType, "response type is null"),
            Objects.requireNonNull(requestStream, "stream is null"));
    }

    @Override
    public RequestStream<?, ?> removeRequestStream(String path) {
        return requestStreamRegistry.remove(Objects.requireNonNull(path, "path is null"));
    }

    @Override
    public <T, R> CompletableFuture<Registration> addRequestHandler(
        String path,
        Class<? extends T> requestType,
        Class<? super R> responseType,
        RequestHandler<T, R> handler,
        String... sessionProperties) {

        // The varargs property names are wrapped with Arrays.asList, which is backed by the
        // caller's array, and a call with no properties gives an empty list. The returned future
        // completes when the registration future does, with its result mapped through
        // Functions.identity() into the declared Registration type.
        return requestReceiverRegistration.registerRequestReceiver(
            Objects.requireNonNull(path, "path is null"),
            Objects.requireNonNull(requestType, "request type is null"),
            Objects.requireNonNull(responseType, "response type is null"),
            Objects.requireNonNull(handler, "request handler is null"),
            Arrays.asList(sessionProperties)).thenApply(Functions.identity());
    }

    @Override
    public <T, R> CompletableFuture<R> sendRequest(
        SessionId sessionId,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType) {

        final DataType<T> requestDataType = dataTypes.getByClass(Objects.requireNonNull(requestType,
            "request type is null"));

        Objects.requireNonNull(responseType, "response type is null");

        // The cast runs before the null check, and casting null succeeds, so a null id gets the
        // "sessionId is null" message. An id from any other SessionId implementation fails with
        // ClassCastException instead.
        final MessagingClientSendRequest messagingSendRequest = new MessagingClientSendRequest(
            Objects.requireNonNull((InternalSessionId) sessionId, "sessionId is null"),
            Objects.requireNonNull(path, "path is null"),
            requestDataType,
            IBytes.toIBytes(requestDataType.toBytes(request)));

        // Decoding matches the path-addressed send, but the command goes through the
        // session-addressed service.
        return requestSender.sendCommand(
            messagingSendRequest).thenApply(messagingResponse -> messagingResponse.getDataType().readAs(
                responseType,
                messagingResponse.getResponse()));
    }

    @Override
    public <T, R> CompletableFuture<Integer> sendRequestToFilter(
        String filter,
        String path,
        T request,
        Class<T> requestType,
        Class<R> responseType,
        FilteredRequestCallback<? super R> callback) throws SessionClosedException {

        // The request value is the only argument that is not null-checked; the listener's result
        // is converted to the Integer count by CountOrParserErrors.getCountChecked.
        return filterResponseListener.sendFilterRequest(
            Objects.requireNonNull(filter, "session filter is null"),
            Objects.requireNonNull(path, "path is null"),
            request,
            Objects.requireNonNull(requestType, "request type is null"),
            Objects.requireNonNull(responseType, "response type is null"),
            Objects.requireNonNull(callback, "callback is null")).thenApply(CountOrParserErrors::getCountChecked);
    }
}
