/*
 * Stand-in for the publish/subscribe server: the topic view services (create, list, get and remove
 * topic view definitions). It is not the real server: it stores the definitions and builds no
 * reference topics from them.
 */
package com.dortaria.diffusion.stub.server;

import static com.dortaria.diffusion.command.services.definition.CommonServices.CREATE_TOPIC_VIEW;
import static com.dortaria.diffusion.command.services.definition.CommonServices.GET_TOPIC_VIEW;
import static com.dortaria.diffusion.command.services.definition.CommonServices.LIST_TOPIC_VIEWS;
import static com.dortaria.diffusion.command.services.definition.CommonServices.REMOVE_TOPIC_VIEW;

import com.dortaria.diffusion.client.features.control.topics.views.TopicView;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.topics.views.CreateTopicViewResult;
import com.dortaria.diffusion.topics.views.GetTopicViewResult;
import com.dortaria.diffusion.topics.views.ListTopicViewsResult;
import com.dortaria.diffusion.topics.views.TopicViewImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Stand-in server's topic view services. Views are kept by name with the roles of the session
 * that created them; a create replaces a view of the same name. A specification must have the
 * form {@code map SOURCE to TARGET...}; nothing else of the view language is read.
 */
@ThreadSafe
final class TopicViewsServices {

    @GuardedBy("this")
    private final Map<String, TopicView> views = new TreeMap<>();

    TopicViewsServices(Services services) {
        services.on(CREATE_TOPIC_VIEW, (session, request, reply) -> {
            final String specification = request.getSpecification().trim();
            final int to = specification.indexOf(" to ");
            if (request.getName().isEmpty() || !specification.startsWith("map ") || to < 0 ||
                specification.substring(4, to).trim().isEmpty() || specification.substring(to + 4).trim().isEmpty()) {
                reply.respond(new CreateTopicViewResult(Collections.singletonList(new ErrorReport(
                    "Expected 'map <source> to <target>' in view '" + request.getName() + "'", 1, 0))));
                return;
            }
            final TopicView view = new TopicViewImpl(request.getName(), request.getSpecification(),
                SessionFilter.roles(session.getProperties()));
            synchronized (this) {
                views.put(view.getName(), view);
            }
            System.out.println("topic view created " + view.getName() + ": " + view.getSpecification());
            reply.respond(new CreateTopicViewResult(view));
        });
        services.on(LIST_TOPIC_VIEWS, (session, request, reply) -> {
            synchronized (this) {
                reply.respond(new ListTopicViewsResult(new ArrayList<>(views.values())));
            }
        });
        services.on(GET_TOPIC_VIEW, (session, name, reply) -> {
            final TopicView view;
            synchronized (this) {
                view = views.get(name);
            }
            reply.respond(view == null ? GetTopicViewResult.NO_SUCH_VIEW : new GetTopicViewResult(view));
        });
        services.on(REMOVE_TOPIC_VIEW, (session, name, reply) -> {
            synchronized (this) {
                views.remove(name);
            }
            reply.respond(null);
        });
    }
}
