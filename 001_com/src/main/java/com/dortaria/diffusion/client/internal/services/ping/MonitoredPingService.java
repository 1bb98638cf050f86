package com.dortaria.diffusion.client.internal.services.ping;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.ping.PingRequest;
import com.dortaria.diffusion.command.commands.ping.PingResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * Answers the server's system pings and tells the session, whose activity monitor counts them
 * as server activity.
 */
@Immutable
public final class MonitoredPingService implements CommandService<PingRequest, PingResponse, InternalSession> {

    @Override
    public void onRequest(InternalSession session, PingRequest request, ServiceCallback<PingResponse> callback) {
        // Recorded before the response is sent, so the ping counts as server activity whatever
        // happens to the response.
        session.onSystemPing();
        callback.respond(PingResponse.PING_RESPONSE);
    }
}
