/*
 * Answers topic removal state requests from the session's command channel by passing each
 * request's topic id to the remote server topic routing and replying with whatever that query
 * yields.
 */
package com.dortaria.diffusion.client.internal.services;

import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateRequest;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateResponse;
import com.dortaria.diffusion.command.receiver.CommandService;

import net.jcip.annotations.Immutable;

/**
 * Command service for {@link TopicRemovalStateRequest}.
 *
 */
@Immutable
public final class QueryTopicRemovalStateService implements
        CommandService<TopicRemovalStateRequest, TopicRemovalStateResponse, InternalSession> {
    /**
     * Held for the life of the service and used by every request, whichever session it arrives on.
     */
    private final RemoteServerTopicRouting theTopicRouting;

    /**
     * Constructor.
     *
     * @param topicRouting the routing used to query the topic removal state
     */
    public QueryTopicRemovalStateService(RemoteServerTopicRouting topicRouting) {
        theTopicRouting = topicRouting;
    }

    @Override
    public void onRequest(
            InternalSession session,
            TopicRemovalStateRequest command,
            CommandService.ServiceCallback<TopicRemovalStateResponse> callback) {
        // The callback is bound to the routing query's result, so the reply follows that query's
        // outcome rather than being built here.
        callback.bind(theTopicRouting.queryTopicRemovalState(command.getTopicId()));
    }

    @Override
    public String toString() {
        // Only the class name is reported; the routing it holds is left out.
        return getClass().getSimpleName();
    }
}
