package com.dortaria.diffusion.command.commands.ping;

import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * Answers every ping request at once with {@link PingResponse#PING_RESPONSE}.
 *
 * @param <S> the session type
 */
@Immutable
public class PingService<S> implements CommandService<PingRequest, PingResponse, S> {

    @Override
    public void onRequest(S session, PingRequest request, ServiceCallback<PingResponse> callback) {
        // Responds inside onRequest; neither the session nor the request is used.
        callback.respond(PingResponse.PING_RESPONSE);
    }
}
