/*
 * Sends a request to every session that matches a filter, and gathers their replies for a
 * caller-supplied callback. sendFilterRequest opens a conversation with a FilterResponseHandler,
 * serialises the request with the data type for its class, and sends it with the conversation id.
 * FilterResponseResultReceiver routes each session's reply to that conversation by its context.
 * When the send completes, its count or parser errors (or null if the send failed) go to the same
 * conversation. The handler ends the conversation once the count is known and that many replies
 * have arrived, whether the replies come before or after the count.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.IncompatibleDatatypeException;
import com.dortaria.diffusion.client.features.Messaging;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.control.client.MessagingClientFilterSendRequest;
import com.dortaria.diffusion.command.commands.control.client.MessagingResponse;
import com.dortaria.diffusion.command.receiver.AbstractCommandService;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.conversation.NoSuchConversationException;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.InvalidDataException;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.slf4j.Logger;

/**
 * Provides the service to receive and initialise a request to
 * send a messaging filter.
 */
@Immutable
public final class FilterResponseListenerImpl extends AbstractRegistration implements FilterResponseListener {

    private final InternalSession session;

    private final DataTypes dataTypes;

    private static final Logger LOG = I18nLogger.getLogger(FilterResponseListenerImpl.class);

    /**
     * Constructor.
     *
     * @param session the session
     * @param dataTypes the data types
     * @param services the services
     */
    public FilterResponseListenerImpl(
            InternalSession session,
            DataTypes dataTypes,
            MutableServiceRegistry services) {

        super(session);
        // The receiver is registered here so that FilterResponse messages can be routed to
        // conversations that sendFilterRequest opens.
        services.add(
                CommonServices.FILTER_RESPONSE,
                new FilterResponseResultReceiver());
        this.session = session;
        this.dataTypes = dataTypes;
    }

    @Override
    public <T, R> CompletableFuture<CountOrParserErrors> sendFilterRequest(
            String filter,
            String path,
            T request,
            Class<T> requestType,
            Class<R> responseType,
            Messaging.FilteredRequestCallback<? super R> callback) {

        // The request is serialised with the data type found for its declared class. That same
        // data type is sent in the request alongside the bytes.
        final DataType<T> requestDataType = dataTypes.getByClass(requestType);

        final ConversationSet conversationSet = this.session.getConversations();
        @SuppressWarnings("unchecked")
        final ServiceReference<MessagingClientFilterSendRequest, CountOrParserErrors> sender =
                session.getServiceLocator().obtainService(CommonServices.MESSAGING_FILTER_SENDER);

        // The conversation is opened before sending because the request carries its id, and
        // replies may arrive before the send result.
        final ConversationId cid = conversationSet.newConversation(
                new FilterResponseHandler<>(callback, responseType));

        final MessagingClientFilterSendRequest filterRequest =
                new MessagingClientFilterSendRequest(cid,
                        filter,
                        path,
                        requestDataType,
                        IBytes.toIBytes(requestDataType.toBytes(request)));

        // On success the count or parser errors are delivered to the handler. On failure null is
        // delivered, which ends the conversation. respondIfPresent does nothing if the handler has
        // already completed. The caller sees the sender's own result or exception.
        return sender.sendCommand(filterRequest)
                .whenComplete((result, ex) -> conversationSet.respondIfPresent(cid, ex == null ? result : null));
    }

    /**
     * Response handler for filter responses.
     *
     * @param <R> the response body type for filter responses
     */
    @NotThreadSafe
    private static final class FilterResponseHandler<R> implements ResponseHandler {

        private final Messaging.FilteredRequestCallback<? super R> callback;

        private final Class<R> responseType;

        /**
         * -1 means the count has not arrived yet, which keeps it apart from a real count of 0.
         */
        private int expected = -1;

        /**
         * Counts every FilterResponse, including replies reported to the callback as errors.
         */
        private int counter;

        private FilterResponseHandler(
                Messaging.FilteredRequestCallback<? super R> callback,
                Class<R> responseType) {

            this.callback = callback;
            this.responseType = responseType;
        }

        @Override
        public boolean onResponse(ConversationId id, Object response) {
            // A null response means the send failed, so returning true ends the conversation and
            // no more replies are handled.
            if (response == null) {
                return true;
            }

            if (response instanceof FilterResponse) {
                counter++;
                return onFilterResponse((FilterResponse) response);
            }

            assert response instanceof CountOrParserErrors;
            return onCountOrParserErrorsResponse((CountOrParserErrors) response);
        }

        /**
         * The callback is not told when the conversation is discarded.
         */
        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
            // no-op
        }

        private boolean onCountOrParserErrorsResponse(CountOrParserErrors response) {
            // A non-empty error list ends the conversation at once, without waiting for replies.
            if (!response.getErrors().isEmpty()) {
                // presumed to be a parser error
                return true;
            }

            // Example: with a count of 3, if 3 replies were already counted the conversation ends
            // here; otherwise it ends on the third reply. A count of 0 ends it at once, since 0 >=
            // 0.
            expected = response.getCount();
            return isDone();
        }

        private boolean onFilterResponse(FilterResponse response) {
            final SessionId sessionId = response.getSessionId();
            final MessagingResponse messagingResponse = response.getResponse();
            final ErrorReason errorReason = response.getErrorReason();
            // A per-session failure reported by the server is turned into an API exception, and
            // the reply still counts toward the total.
            if (errorReason != null) {
                callback.onResponseError(
                        sessionId,
                        ErrorReasonException.toApiException(errorReason, errorReason.getDescription()));
            }
            else {
                final DataType<?> responseDataType = messagingResponse.getDataType();
                // The reply's data type must be readable as the caller's response type; if not,
                // the session gets an IncompatibleDatatypeException instead.
                if (responseDataType.canReadAs(responseType)) {
                    final R responseData;
                    try {
                        responseData = responseDataType.readAs(responseType, messagingResponse.getResponse());
                    }
                    catch (InvalidDataException e) {
                        // Unreadable data is reported for that session, and the reply still counts
                        // toward completion.
                        callback.onResponseError(sessionId, e);
                        return isDone();
                    }
                    // Exceptions from the caller's onResponse are logged rather than propagated,
                    // so counting goes on and later replies are still handled.
                    try {
                        callback.onResponse(sessionId, responseData);
                    }
                    catch (Exception e) {
                        LOG.error("MESSAGING_FILTER_EXCEPTION", callback, e);
                    }
                }
                else {
                    callback.onResponseError(
                            sessionId,
                            new IncompatibleDatatypeException(
                                    "The server sent a " +
                                    responseDataType +
                                    " which cannot be read as a " +
                                    responseType));
                }
            }
            return isDone();
        }

        private boolean isDone() {
            // Example: expected 2 with counter 2 gives true; expected -1 with counter 5 gives
            // false, because the count is still unknown.
            return counter >= expected && expected != -1;
        }
    }

    /**
     * The service which receives filter response messaging
     * responses and routes them to the callback.
     */
    private static final class FilterResponseResultReceiver extends
            AbstractCommandService<FilterResponse, Void, InternalSession> {

        @Override
        protected void safeOnRequest(
                InternalSession session,
                FilterResponse response,
                CommandService.ServiceCallback<Void> callback) throws NoSuchConversationException {

            // The reply's context names the conversation. If that conversation has already ended,
            // respond throws NoSuchConversationException out of this method.
            session.getConversations().respond(response.getContext(), response);
        }
    }
}
