/*
 * Stand-in for the publish/subscribe server: Messaging requests sent to the sessions a session
 * filter selects. It is not the real server. (Requests to one session and to request handlers are
 * served in Services.)
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.FILTER_RESPONSE;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGING_FILTER_SENDER;
import static com.dortaria.diffusion.command.services.definition.CommonServices.MESSAGING_SEND;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.FilterResponse;
import com.dortaria.diffusion.command.commands.send.MessagingSendRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's filtered messaging: answers with the count of sessions the filter selects
 * (other than the sender), forwards the request to each, and passes each answer or failure back
 * to the sender as a filter response on the sender's conversation.
 */
@ThreadSafe
final class MessagingServices {

    MessagingServices(Services services, ServerState state) {
        services.on(MESSAGING_FILTER_SENDER, (session, request, reply) -> {
            final SessionFilter filter;
            try {
                filter = SessionFilter.parse(request.getFilter());
            }
            catch (SessionFilter.InvalidFilter e) {
                reply.respond(new CountOrParserErrors(Collections.singletonList(ClientControlServices.report(e))));
                return;
            }
            final List<ServerConnection> targets = new ArrayList<>();
            for (ServerConnection target : state.getSessions()) {
                if (target != session && filter.matches(target.getProperties())) {
                    targets.add(target);
                }
            }
            reply.respond(new CountOrParserErrors(targets.size()));
            for (ServerConnection target : targets) {
                services.request(target, MESSAGING_SEND,
                    new MessagingSendRequest(request.getPath(), request.getDataType(), request.getRequest()),
                    response -> services.notify(session, FILTER_RESPONSE,
                        new FilterResponse(request.getContext(), target.getSessionId(), response, null)),
                    (reason, description) -> services.notify(session, FILTER_RESPONSE,
                        new FilterResponse(request.getContext(), target.getSessionId(), null,
                            new ErrorReason(reason.getReasonCode(), description))));
            }
        });
    }
}
