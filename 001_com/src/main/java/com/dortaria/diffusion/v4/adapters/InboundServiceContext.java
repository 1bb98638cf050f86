package com.dortaria.diffusion.v4.adapters;

import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.comms.connection.ProtocolVersion;
import com.dortaria.diffusion.conversation.ConversationSet;
import com.dortaria.diffusion.io.bytes.IBytesInputStream;
import com.dortaria.diffusion.io.serialisation.ReadSerialiser;

import java.io.IOException;

/**
 * What a {@link ServiceAdapter} needs to know about the endpoint it serves.
 *
 * @param <E> the endpoint type
 */
public interface InboundServiceContext<E> {

    /**
     * @param endpoint the endpoint
     * @return its protocol version
     */
    ProtocolVersion getProtocolVersion(E endpoint);

    /**
     * @param endpoint the endpoint
     * @return its conversations
     */
    ConversationSet getConversations(E endpoint);

    /**
     * @param endpoint the endpoint
     * @return the client type of the peer
     */
    ClientType getClientType(E endpoint);

    /**
     * Read a request and pass it to the service.
     *
     * @param <C> the command type
     * @param <R> the response type
     * @param serviceId the service id
     * @param commandSerialiser reads the command
     * @param responseSerialiser writes the response
     * @param service the service
     * @param endpoint the endpoint
     * @param input the request body
     * @param callback receives the response
     * @throws IOException if the command cannot be read
     */
    <C, R> void onRequest(
        int serviceId,
        ReadSerialiser<C> commandSerialiser,
        ReadSerialiser<R> responseSerialiser,
        CommandService<C, R, ? super E> service,
        E endpoint,
        IBytesInputStream input,
        CommandService.ServiceCallback<R> callback) throws IOException;

    /**
     * Called when a request to the service has been answered.
     *
     * @param serviceId the service id
     */
    default void onResponse(int serviceId) {
    }

    /**
     * Called when a request to the service has failed.
     *
     * @param serviceId the service id
     */
    default void onError(int serviceId) {
    }
}
