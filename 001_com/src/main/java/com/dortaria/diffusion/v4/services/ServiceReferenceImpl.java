package com.dortaria.diffusion.v4.services;

import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.conversation.ResponseHandler;
import com.dortaria.diffusion.io.serialisation.Serialiser;
import com.dortaria.diffusion.message.Sender;
import com.dortaria.diffusion.message.ServiceMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * A {@link ServiceReference} that sends each command as a service request message in a new
 * conversation; the response, read from the response message body, completes the conversation.
 *
 * @param <C> the command type
 * @param <R> the response type
 * @param <S> the sender type
 */
@ThreadSafe
public final class ServiceReferenceImpl<C, R, S extends Sender> implements ServiceReference<C, R> {

    private final ServiceDefinition<C, R> definition;
    private final Serialiser<C> requestSerialiser;
    private final Serialiser<R> responseSerialiser;
    private final ServiceWiring wiring;
    private final S sender;

    /**
     * Constructor.
     *
     * @param definition the service definition
     * @param requestSerialiser the command serialiser
     * @param responseSerialiser the response serialiser
     * @param wiring supplies the conversations
     * @param sender sends the request messages
     */
    public ServiceReferenceImpl(
        ServiceDefinition<C, R> definition,
        Serialiser<C> requestSerialiser,
        Serialiser<R> responseSerialiser,
        ServiceWiring wiring,
        S sender) {
        this.definition = definition;
        this.requestSerialiser = requestSerialiser;
        this.responseSerialiser = responseSerialiser;
        this.wiring = wiring;
        this.sender = sender;
    }

    @Override
    public CompletableFuture<R> sendCommand(C command) {
        final CompletableFuture<R> result = new CompletableFuture<>();
        // Both outcomes go to the future. A failure passes through
        // ErrorReasonException.toApiException first, so callers of the future see that form and
        // not the raw cause.
        sendCommand(command, new ReferenceCallback<R>() {
            @Override
            public void onResponse(R response) {
                result.complete(response);
            }

            @Override
            public void onFailure(Throwable reason) {
                result.completeExceptionally(ErrorReasonException.toApiException(reason));
            }
        });
        return result;
    }

    @Override
    public void sendCommand(C command, ReferenceCallback<R> callback) {
        // The conversation is opened first because the request message carries its id.
        final ConversationId cid = wiring.getConversations().newConversation(new Handler(callback));
        final ServiceMessage message;
        try {
            message = ServiceMessage.createRequest(definition.getID(), cid.getId(), requestSerialiser, command);
        }
        catch (IOException | RuntimeException e) {
            // Discarding with the cause ends the conversation opened above, and no message is
            // sent.
            wiring.getConversations().discard(cid, e);
            return;
        }
        sender.send(message);
    }

    @Override
    public String toString() {
        return "ServiceReference[" + definition.getName() + "]";
    }

    /**
     * Reads the response body and passes the outcome to the callback.
     */
    private final class Handler implements ResponseHandler {
        private final ReferenceCallback<R> callback;

        Handler(ReferenceCallback<R> callback) {
            this.callback = callback;
        }

        @Override
        public boolean onResponse(ConversationId id, Object response) {
            final R value;
            try {
                // A response that is not an InputStream throws ClassCastException, which is caught
                // below and passed to onFailure.
                value = responseSerialiser.read((InputStream) response);
            }
            catch (IOException | RuntimeException e) {
                callback.onFailure(e);
                // Returns true whether or not the body could be read. An exception thrown by the
                // callback itself is not caught here.
                return true;
            }
            callback.onResponse(value);
            return true;
        }

        @Override
        public void onDiscard(ConversationId id, Throwable reason) {
            callback.onFailure(reason);
        }
    }
}
