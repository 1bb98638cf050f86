/*
 * Stand-in for the publish/subscribe server: the subscription control services (subscribe and
 * unsubscribe another session, by its id or by a session filter). It is not the real server.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.FILTER_SUBSCRIBE;
import static com.dortaria.diffusion.command.services.definition.CommonServices.FILTER_UNSUBSCRIBE;
import static com.dortaria.diffusion.command.services.definition.CommonServices.SUBSCRIBE_CONTROL;
import static com.dortaria.diffusion.command.services.definition.CommonServices.UNSUBSCRIBE_CONTROL;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.features.Topics.UnsubscribeReason;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.SessionFilterAndTopicSelector;
import com.dortaria.diffusion.command.commands.control.subscription.SubscriptionRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BiConsumer;

import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's subscription control services: a session's subscriptions are changed through
 * {@link ServerState#subscribe} and {@link ServerState#unsubscribe}, as if it had asked itself,
 * except that it is told of an unsubscription with the reason {@link UnsubscribeReason#CONTROL}.
 */
@ThreadSafe
final class SubscriptionControlServices {

    private final ServerState state;

    SubscriptionControlServices(Services services, ServerState state) {
        this.state = state;

        services.on(SUBSCRIBE_CONTROL, (session, request, reply) -> {
            state.subscribe(target(request), request.getSelector());
            reply.respond(null);
        });
        services.on(UNSUBSCRIBE_CONTROL, (session, request, reply) -> {
            state.unsubscribe(target(request), request.getSelector(), UnsubscribeReason.CONTROL);
            reply.respond(null);
        });
        services.on(FILTER_SUBSCRIBE, (session, request, reply) ->
            reply.respond(forEach(request, state::subscribe)));
        services.on(FILTER_UNSUBSCRIBE, (session, request, reply) ->
            reply.respond(forEach(request, (target, selector) ->
                state.unsubscribe(target, selector, UnsubscribeReason.CONTROL))));
    }

    private ServerConnection target(SubscriptionRequest request) {
        final ServerConnection target = state.findSession(request.getSessionId().toString());
        if (target == null) {
            throw Services.error(ErrorReason.NO_SUCH_SESSION, "No session " + request.getSessionId());
        }
        return target;
    }

    /**
     * Applies a subscription change with the request's selector to every session its filter selects.
     *
     * @return the count, or the filter's parse error
     */
    private CountOrParserErrors forEach(
            SessionFilterAndTopicSelector request,
            BiConsumer<ServerConnection, String> action) {
        final SessionFilter filter;
        try {
            filter = SessionFilter.parse(request.getFilter());
        }
        catch (SessionFilter.InvalidFilter e) {
            return new CountOrParserErrors(Collections.singletonList(ClientControlServices.report(e)));
        }
        int count = 0;
        for (ServerConnection session : new ArrayList<>(state.getSessions())) {
            if (filter.matches(session.getProperties())) {
                action.accept(session, request.getSelector());
                count++;
            }
        }
        return new CountOrParserErrors(count);
    }
}
