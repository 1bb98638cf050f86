/*
 * Stand-in for the publish/subscribe server: the subscription control services (subscribe and
 * unsubscribe another session, by its id or by a session filter). It is not the real server.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.FILTER_SUBSCRIBE;
import static com.dortaria.diffusion.command.services.definition.CommonServices.FILTER_UNSUBSCRIBE;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SUBSCRIBE_CONTROL;
import static com.dortaria.diffusion.command.services.definition.CommonServices.UNSUBSCRIBE_CONTROL;

import com.dortaria.diffusion.client.features.Topics.UnsubscribeReason;

import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's subscription control services: a session's subscriptions are changed through
 * {@link ServerState#subscribe} and {@link ServerState#unsubscribe}, as if it had asked itself,
 * except that it is told of an unsubscription with the reason {@link UnsubscribeReason#CONTROL}.
 */
@ThreadSafe
final class SubscriptionControlServices {

    SubscriptionControlServices(Services services, ServerState state) {
        services.on(SUBSCRIBE_CONTROL, (session, request, reply) -> {
            state.subscribe(state.requireSession(request.getSessionId()), request.getSelector());
            reply.respond(null);
        });
        services.on(UNSUBSCRIBE_CONTROL, (session, request, reply) -> {
            state.unsubscribe(state.requireSession(request.getSessionId()), request.getSelector(),
                UnsubscribeReason.CONTROL);
            reply.respond(null);
        });
        // Applied to every session the filter selects
        services.on(FILTER_SUBSCRIBE, (session, request, reply) ->
            reply.respond(services.clientControl.forEach(request.getFilter(),
                target -> state.subscribe(target, request.getSelector()))));
        services.on(FILTER_UNSUBSCRIBE, (session, request, reply) ->
            reply.respond(services.clientControl.forEach(request.getFilter(),
                target -> state.unsubscribe(target, request.getSelector(), UnsubscribeReason.CONTROL))));
    }
}
